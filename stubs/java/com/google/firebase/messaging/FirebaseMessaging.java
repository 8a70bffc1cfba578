// Stand-in for Firebase Cloud Messaging's token source (com.google.firebase:firebase-messaging): one registration token per process until deleted.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;
    private String mToken;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * Needs no FirebaseApp, unlike Firebase, and the token is made locally and lasts only this
     * process.
     */
    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = "fcm-" + UUID.randomUUID().toString();
        }
        return Tasks.forResult(mToken);
    }

    public synchronized Task<Void> deleteToken() {
        mToken = null;
        return Tasks.forResult(null);
    }
}
