// Stand-in for Room's DBUtil.performBlocking: runs the block against the database.
package androidx.room.util;

import kotlin.jvm.functions.Function1;

public final class DBUtil {
    private DBUtil() {}

    public static <R> R performBlocking(Object db, boolean isReadOnly, boolean inTransaction, Function1<Object, R> block) {
        synchronized (db) {
            return block.invoke(db);
        }
    }
}
