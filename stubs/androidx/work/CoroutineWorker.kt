// Stand-in for WorkManager's CoroutineWorker: the suspending work a worker runs.
package androidx.work

abstract class CoroutineWorker {
    abstract suspend fun doWork(): Any?
}
