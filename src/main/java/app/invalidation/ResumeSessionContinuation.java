/*
 * Resumes the tracker's instance method f and holds a session slot. invokeSuspend records the
 * incoming result, sets the sign bit of flags, and passes itself back into f on the owner.
 */
package app.invalidation;

public final class ResumeSessionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final InvalidationTracker owner;
    public l6.a_2 session;
    public Object result;
    public int flags;

    public ResumeSessionContinuation(InvalidationTracker tracker, kotlin.coroutines.Continuation continuation) {
        this.owner = tracker;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.f(this);
    }
}
