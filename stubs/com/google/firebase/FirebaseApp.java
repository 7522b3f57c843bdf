// Stand-in for Firebase's FirebaseApp: the app ships no project configuration, so getInstance
// throws, as the SDK does without one.
package com.google.firebase;

public abstract class FirebaseApp {
    public static FirebaseApp getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }

    public abstract FirebaseOptions getOptions();
}
