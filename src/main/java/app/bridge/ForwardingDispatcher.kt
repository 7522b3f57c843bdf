/*
 * Coroutine dispatcher singleton that hands every dispatch call and every isDispatchNeeded
 * decision to Dispatchers.Default.
 */
package app.bridge

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/** Forwards all dispatching to a shared dispatcher. */
object ForwardingDispatcher : CoroutineDispatcher() {
    @JvmField val delegate = kotlinx.coroutines.Dispatchers.Default

    /**
     * Nothing runs here; the block is queued on the shared Default pool.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        this.delegate.dispatch(context, block)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        this.delegate.isDispatchNeeded(context)
}
