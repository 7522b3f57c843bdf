/*
 * Resumption point for InvalidationTracker.c, holding slots for tracker, name, tables, index,
 * count, step and transactor. invokeSuspend stores the incoming result, sets the sign bit of
 * flags, and re-enters c with the owner, null, 0 and itself.
 */
package app.invalidation;

public final class ResumeTablesContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final InvalidationTracker owner;
    public InvalidationTracker tracker;
    public String name;
    public String[] tables;
    public int index;
    public int count;
    public int step;
    public Transactor transactor;
    public Object result;
    public int flags;

    public ResumeTablesContinuation(InvalidationTracker tracker, kotlin.coroutines.Continuation continuation) {
        this.owner = tracker;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return InvalidationTracker.c(this.owner, null, 0, this);
    }
}
