/*
 * Creates the coroutine from handler without starting it, and starts it in V by passing the
 * intercepted continuation with Unit to ga.b_2.j. Any throwable from that start completes this
 * object with failure and then propagates to V's caller.
 */
package ba;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class t0_2 extends G_2 {
    public final kotlin.coroutines.Continuation d;

    public t0_2(kotlin.coroutines.CoroutineContext idleState, kotlin.jvm.functions.Function2 handler) {
        super(idleState, false);
        // This object is both the receiver and the completion, so the coroutine's final result
        // arrives at its resumeWith.
        this.d = IntrinsicsKt.createCoroutineUnintercepted(handler, this, this);
    }

    @Override
    public final void V() {
        try {
            kotlin.coroutines.Continuation state = this.d;
            try {
                ga.b_2.j(IntrinsicsKt.intercepted(state), kotlin.Unit.INSTANCE);
            } catch (Throwable toThrow) {
                Throwable future = toThrow;
                // An I_2 is unwrapped to its a before it is reported and rethrown.
                if (future instanceof I_2) {
                    future = ((I_2) future).a;
                }
                resumeWith(kotlin.ResultKt.createFailure(future));
                throw future;
            }
        } catch (Throwable consumed) {
            throw sneakyThrow(consumed);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
