// Stand-in for WorkManager's WorkSpec DAO: its database (a) and the unfinished-work-by-name query.
package androidx.work.impl.model;

import androidx.work.impl.WorkDatabase;
import java.util.List;
import kotlin.jvm.functions.Function1;

public final class WorkSpecDao_Impl {
    public final WorkDatabase a;

    public WorkSpecDao_Impl(WorkDatabase a) {
        this.a = a;
    }

    /** The query body run against the database: the ids of unfinished work with this name. */
    public static final class UnfinishedWorkWithName implements Function1<Object, List<String>> {
        public final String name;

        public UnfinishedWorkWithName(String name) {
            this.name = name;
        }

        @Override
        public List<String> invoke(Object database) {
            return ((WorkDatabase) database).unfinishedWorkWithName(name);
        }
    }
}
