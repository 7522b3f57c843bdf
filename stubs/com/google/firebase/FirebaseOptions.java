// Stand-in for Firebase's FirebaseOptions: the project settings an app was initialised with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    public FirebaseOptions(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }
}
