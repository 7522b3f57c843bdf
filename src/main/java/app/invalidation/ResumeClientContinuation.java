/*
 * Resumption point for n.e_2.y: invokeSuspend saves the incoming result, sets the sign bit of
 * flags, and re-enters y on client with null and itself.
 */
package app.invalidation;

public final class ResumeClientContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final n.e_2 client;
    public Object result;
    public int flags;

    public ResumeClientContinuation(n.e_2 client, kotlin.coroutines.Continuation continuation) {
        this.client = client;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return this.client.y(null, this);
    }
}
