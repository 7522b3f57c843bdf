/*
 * Resumption point for fa.m_2.a, holding mutex and versions slots. invokeSuspend stores the
 * incoming result, sets the sign bit of flags, and re-enters a on the owner with null and itself.
 */
package app.invalidation;

public final class ResumeVersionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final fa.m_2 owner;
    public fa.m_2 mutex;
    public int[] versions;
    public Object result;
    public int flags;

    public ResumeVersionContinuation(fa.m_2 mutex, kotlin.coroutines.Continuation continuation) {
        this.owner = mutex;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.a(null, this);
    }
}
