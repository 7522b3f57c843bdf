package app.bridge

import androidx.work.CoroutineWorker
import kotlinx.coroutines.CoroutineScope

/** Suspend block for a worker that offers no implementation; it always fails. */
class WorkerStubCoroutine(
    val worker: CoroutineWorker
) : suspend (CoroutineScope) -> Any? {
    /**
     * Always throws, so any coroutine that runs this block fails with "Not implemented".
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        throw IllegalStateException("Not implemented")
}
