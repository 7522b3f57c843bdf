/*
 * Transactor that can also open a session and run a block in a transaction of a chosen mode; both
 * calls suspend.
 */
package app.invalidation;

public interface TransactionRunner extends Transactor {
    Object openSession(kotlin.coroutines.Continuation continuation);
    Object beginTransaction(TransactionMode mode, kotlin.jvm.functions.Function2 block, kotlin.coroutines.Continuation continuation);
}
