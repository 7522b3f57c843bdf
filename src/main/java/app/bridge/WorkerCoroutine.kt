package app.bridge

import androidx.work.CoroutineWorker
import kotlinx.coroutines.CoroutineScope

/** Suspend block that runs the worker's suspending work and returns its result. */
class WorkerCoroutine(
    val worker: CoroutineWorker
) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope is not used. The result of worker.c() is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        this.worker.doWork()
}
