package app.invalidation;

public final class ResumeSessionContinuation extends H9.c_2 {
    public final InvalidationTracker owner;
    public l6.a_2 session;
    public Object result;
    public int flags;

    public ResumeSessionContinuation(InvalidationTracker tracker, H9.c_2 continuation) {
        this.owner = tracker;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit set with the low bits kept, then f resumes with this frame.
        this.flags |= Integer.MIN_VALUE;
        return this.owner.f(this);
    }
}
