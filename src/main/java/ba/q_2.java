/*
 * Child node whose a forwards the cause to x on h(), and whose j passes h() to t on job e.
 */
package ba;

public final class q_2 extends k0_2 implements p_2 {
    public final s0_2 e;

    public q_2(s0_2 job) {
        this.e = job;
    }

    @Override
    public final boolean a(Throwable cause) {
        return h().x(cause);
    }

    @Override
    public final boolean i() {
        return true;
    }

    @Override
    public final void j(Throwable cause) {
        this.e.t(h());
    }
}
