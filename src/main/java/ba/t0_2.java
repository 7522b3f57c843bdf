package ba;

import Y4.u5_2;

/**
 * Like u0_2, but extends G_2. V starts the handler and turns a failure into a resumed result
 * before rethrowing.
 */
public final class t0_2 extends G_2 {
    public final F9.e_2 d;

    public t0_2(F9.k idleState, P9.e_2 handler) {
        super(idleState, false);
        this.d = u5_2.a(this, this, handler);
    }

    @Override
    public final void V() {
        try {
            F9.e_2 state = this.d;
            try {
                ga.b_2.j(u5_2.b(state), A9.t_2.a);
            } catch (Throwable toThrow) {
                Throwable future = toThrow;
                // An I_2 is unwrapped to its a, so the caller sees the inner throwable rather than
                // the wrapper.
                if (future instanceof I_2) {
                    future = ((I_2) future).a;
                }
                // The failure is recorded through resumeWith first and then rethrown, so V still
                // fails to its caller.
                resumeWith(H.i_2.a(future));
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
