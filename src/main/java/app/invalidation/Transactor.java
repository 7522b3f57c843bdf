package app.invalidation;

public interface Transactor {
    /**
     * Suspending form: the continuation is the last parameter, after sql and body.
     */
    Object execute(String sql, P9.c_2 body, H9.c_2 continuation);
}
