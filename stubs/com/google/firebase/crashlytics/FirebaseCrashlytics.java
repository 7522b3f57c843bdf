// Stand-in for Firebase Crashlytics: no crash reporting runs here, so custom keys and exceptions go nowhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, boolean value) {
    }

    public void setCustomKey(String key, long value) {
    }

    public void setCustomKey(String key, int value) {
    }

    public void recordException(Throwable throwable) {
    }
}
