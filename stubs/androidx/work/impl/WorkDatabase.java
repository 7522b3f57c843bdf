// Stand-in for WorkManager's WorkDatabase: the unfinished work ids by unique name, and its WorkSpec DAO (v).
package androidx.work.impl;

import androidx.work.impl.model.WorkSpecDao_Impl;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class WorkDatabase {
    public final Map<String, List<String>> unfinishedWork = new LinkedHashMap<>();
    private final WorkSpecDao_Impl workSpecDao = new WorkSpecDao_Impl(this);

    public WorkSpecDao_Impl v() {
        return workSpecDao;
    }

    /**
     * A lock only: changes made before a throw stay, where Room's transaction would roll back.
     */
    public synchronized <T> T runInTransaction(Callable<T> body) {
        try {
            return body.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<String> unfinishedWorkWithName(String name) {
        List<String> ids = unfinishedWork.get(name);
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }
}
