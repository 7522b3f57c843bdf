/*
 * Wraps each output surface's future as detached and combines them in list order on an inline
 * executor. It suspends until awaitFuture returns the combined result.
 */
package app.dispatch

import awaiting.awaitFuture
import capture.OutputSurface
import executors.InlineExecutor
import futures.CombinedFuture
import futures.FutureWrappers
import kotlinx.coroutines.CoroutineScope

class SurfaceResolveContinuation(val surfaces: List<OutputSurface>) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val surfaceFutures = surfaces.map { FutureWrappers.detached(it.surfaceFuture()) }
        return awaitFuture(CombinedFuture(ArrayList(surfaceFutures), false, InlineExecutor.instance()))
    }
}
