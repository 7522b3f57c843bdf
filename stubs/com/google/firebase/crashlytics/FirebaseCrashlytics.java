// Stand-in for Firebase Crashlytics: keeps the custom keys and recorded exceptions in memory; nothing is sent.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final Map<String, Object> customKeys = new LinkedHashMap<>();
    public final List<Throwable> recorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) { customKeys.put(key, value); }

    public synchronized void setCustomKey(String key, boolean value) { customKeys.put(key, value); }

    public synchronized void setCustomKey(String key, long value) { customKeys.put(key, value); }

    public synchronized void setCustomKey(String key, int value) { customKeys.put(key, value); }

    public synchronized void recordException(Throwable throwable) { recorded.add(throwable); }
}
