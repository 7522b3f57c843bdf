/*
 * Node that keeps a job, a node, a child and a proposed state. Its j calls b0 with the child that
 * S derives from g, and it falls back to q with A's result.
 */
package ba;

public final class m0 extends k0_2 {
    public final s0_2 e;
    public final n0_2 f;
    public final q_2 g;
    public final Object h;

    public m0(s0_2 job, n0_2 node, q_2 child, Object proposedState) {
        this.e = job;
        this.f = node;
        this.g = child;
        this.h = proposedState;
    }

    @Override
    public final boolean i() {
        return false;
    }

    @Override
    public final void j(Throwable cause) {
        q_2 chainedChild = this.g;
        q_2 composed = s0_2.S(chainedChild);
        s0_2 linearized = this.e;
        n0_2 state = this.f;
        Object token = this.h;
        if (composed != null && linearized.b0(state, composed, token)) {
            return;
        }
        // Between the two tries, c is called on the node's a with a new ga.i_2(2). The fallback
        // runs only when the second S returns null or the second b0 fails.
        state.a.c(new ga.i_2(2), 2);
        q_2 composed2 = s0_2.S(chainedChild);
        if (composed2 == null || !linearized.b0(state, composed2, token)) {
            linearized.q(linearized.A(state, token));
        }
    }
}
