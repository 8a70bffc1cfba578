// Stand-in for Firebase Analytics: events are written to the Android log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    public static class Param {
        public static final String VALUE = "value";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }

    /**
     * Names go unchecked here, while Firebase Analytics drops events with invalid names.
     */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, name + (params != null ? " " + params : ""));
    }
}
