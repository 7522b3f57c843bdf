// Stand-in for Firebase's FirebaseApp: the app ships no project configuration, so getInstance
// throws, as the SDK does without one.
package com.google.firebase;

public final class FirebaseApp {
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
