/*
 * Node that holds a parent, a mode index and a target, and whose j reads the parent's state word
 * only in mode 0.
 */
package ba;

/**
 * A node whose j calls h on f. Mode 0 passes the parent's state; any other mode passes Unit.INSTANCE.
 */
public final class o0_2 extends k0_2 {
    public final int e;
    public final s0_2 g;
    public final ja.d_2 f;

    public o0_2(s0_2 parent, ja.d_2 nextRegion, int index) {
        super();
        this.e = index;
        this.g = parent;
        this.f = nextRegion;
    }

    @Override
    public final boolean i() {
        return false;
    }

    @Override
    public final void j(Throwable cause) {
        int dispatchMode = this.e;
        if (dispatchMode == 0) {
            s0_2 linearized = this.g;
            Object stateWord = s0_2.a.get(linearized);
            // A state word that is already a u_2 is passed unchanged, and any other state word is
            // first passed through C_2.F.
            Object payload = stateWord instanceof u_2 ? stateWord : C_2.F(stateWord);
            // In both modes f must be a ja.c_2 at run time, or this cast throws.
            ja.c_2 dispatcher = (ja.c_2) this.f;
            dispatcher.h(linearized, payload);
            return;
        }
        kotlin.Unit replay = kotlin.Unit.INSTANCE;
        ja.c_2 dispatcher2 = (ja.c_2) this.f;
        dispatcher2.h(this.g, replay);
    }
}
