/*
 * Suspending execution of one SQL string, paired with a body function.
 */
package app.invalidation;

public interface Transactor {
    Object execute(String sql, kotlin.jvm.functions.Function1 body, kotlin.coroutines.Continuation continuation);
}
