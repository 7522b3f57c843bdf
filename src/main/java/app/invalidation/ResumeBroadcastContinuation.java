/*
 * Resumption point for InvalidationTracker.d, holding public slots for name, tables, index, count
 * and transactor. invokeSuspend stores the incoming result, sets the sign bit of flags, and calls
 * d again with null, 0 and itself.
 */
package app.invalidation;

public final class ResumeBroadcastContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final InvalidationTracker owner;
    public String name;
    public String[] tables;
    public int index;
    public int count;
    public Transactor transactor;
    public Object result;
    public int flags;

    public ResumeBroadcastContinuation(InvalidationTracker tracker, kotlin.coroutines.Continuation continuation) {
        this.owner = tracker;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return InvalidationTracker.d(this.owner, null, 0, this);
    }
}
