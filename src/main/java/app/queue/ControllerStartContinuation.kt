/*
 * Wraps one call to controller.start() as a suspending two-argument lambda over a CoroutineScope,
 * so it can be passed where a coroutine block is expected. invoke builds a fresh instance through
 * create and runs invokeSuspend with a successful Unit result. invokeSuspend uses label to tell
 * the first run from a later resume.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.queue

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

class ControllerStartContinuation(
    private val controller: Controller,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Holds 0 before the first run and 1 once start has been called; any other value makes
     * invokeSuspend throw.
     */
    private var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        ControllerStartContinuation(controller, completion as Continuation<Any?>)

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as ControllerStartContinuation).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val mode = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                // A failed result is rethrown before start is reached, so start never runs on a
                // failed resume.
                result.throwOnFailure()
                label = 1
                controller.start()
                if (kotlin.Unit === mode) {
                    return mode
                }
            }
            1 -> result.throwOnFailure()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return kotlin.Unit
    }

}
