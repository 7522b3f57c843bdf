/*
 * Resumption point for InvalidationTracker.b, holding tracker and session slots. invokeSuspend
 * records the incoming result, sets the sign bit of flags, and calls b with the owner and itself.
 */
package app.invalidation;

public final class ResumeTrackerContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public InvalidationTracker tracker;
    public l6.a_2 session;
    public Object result;
    public int flags;
    public final InvalidationTracker owner;

    public ResumeTrackerContinuation(InvalidationTracker tracker, kotlin.coroutines.Continuation continuation) {
        this.owner = tracker;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return InvalidationTracker.b(this.owner, this);
    }
}
