// Stand-in for Firebase Analytics: Google's servers can't be reached from here, so an event is
// written to the log (tag FirebaseAnalytics) with each param and its type instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Writes to logcat instead of sending, and throws on null params, which Firebase accepts.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name);
        for (String key : params.keySet()) {
            Object value = params.get(key);
            line.append(' ').append(key).append(':').append(value.getClass().getSimpleName()).append('=').append(value);
        }
        Log.i(TAG, line.toString());
    }
}
