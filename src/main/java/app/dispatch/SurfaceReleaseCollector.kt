/*
 * A suspend block that reads surfaceHolder.a each time it runs, not at construction, and passes
 * that value to collector.a.
 */
package app.dispatch

/**
 * Hands the deferrable surface of [surfaceHolder] to [collector].
 */
class SurfaceReleaseCollector : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    val collector: w.L_2
    val surfaceHolder: R.f0_2

    constructor(
        collector: w.L_2,
        surfaceHolder: R.f0_2
    ) {
        this.collector = collector
        this.surfaceHolder = surfaceHolder
    }

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val surface = surfaceHolder.a

        collector.a(surface)
    }
}
