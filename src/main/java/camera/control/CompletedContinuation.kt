/*
 * Holds a resumed continuation's result with its optional cancel handler, cancellation callback,
 * idempotent-resume token and cancellation cause.
 */
package camera.control

internal data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((cause: Throwable) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
)
