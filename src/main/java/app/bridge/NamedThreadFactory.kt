package app.bridge

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names its threads "WM.task-N" or "androidx.work-N", numbered by a counter
 * kept per factory.
 */
class NamedThreadFactory(val inTaskNamespace: Boolean) :
    ThreadFactory {
    /**
     * The counter starts at 0 and is read with incrementAndGet, so the first thread is named "-1".
     */
    val nextThreadId = AtomicInteger(0)

    override fun newThread(task: Runnable): Thread =
        Thread(
            task,
            "${if (inTaskNamespace) "WM.task-" else "androidx.work-"}${nextThreadId.incrementAndGet()}"
        )
}
