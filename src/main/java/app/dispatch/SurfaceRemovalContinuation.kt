package app.dispatch

import capture.OutputConfig
import capture.OutputSurface
import kotlinx.coroutines.CoroutineScope
import pipeline.SurfaceRegistry

/**
 * Takes the deferrable surface from an output configuration and removes it from the surface
 * registry whenever this suspend block is invoked.
 */
class SurfaceRemovalContinuation(val surfaceTarget: SurfaceRegistry, val holder: OutputConfig) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val surface: OutputSurface = holder.deferrableSurface
        surfaceTarget.removeSurface(surface)
    }
}
