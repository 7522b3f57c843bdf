/*
 * Wraps a failure thrown by a named callback, keeping the callback's name.
 */
package plugin.bridge

internal class CallbackException(
    val callbackName: CallbackName,
    override val cause: Throwable,
) : RuntimeException(cause)
