// Stand-in for Firebase's FirebaseOptions: the project settings an app holds; callers read only the sender id.
package com.google.firebase;

public abstract class FirebaseOptions {
    public abstract String getGcmSenderId();
}
