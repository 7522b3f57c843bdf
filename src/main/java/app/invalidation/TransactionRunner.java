package app.invalidation;

public interface TransactionRunner extends Transactor {
    Object openSession(H9.h_2 continuation);
    /**
     * Both methods take the continuation last, after their own arguments.
     */
    Object beginTransaction(TransactionMode mode, P9.e_2 block, H9.h_2 continuation);
}
