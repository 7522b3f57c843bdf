/*
 * Resumption point for InvalidationTracker.a, holding a value slot. invokeSuspend records the
 * incoming result, sets the sign bit of flags, and calls a again with the owner, null and itself.
 */
package app.invalidation;

public final class ResumeReadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final InvalidationTracker owner;
    public Object value;
    public Object result;
    public int flags;

    public ResumeReadContinuation(InvalidationTracker tracker, kotlin.coroutines.Continuation continuation) {
        this.owner = tracker;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return InvalidationTracker.a(this.owner, null, this);
    }
}
