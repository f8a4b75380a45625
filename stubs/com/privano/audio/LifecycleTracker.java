/*
 * Each hook only writes one log line under one tag, naming the screen where one is passed.
 */
package com.privano.audio;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the hooks that hand each screen's lifecycle to the analytics and ad services: it logs them.
 */
final class LifecycleTracker {
    private static final String TAG = "LifecycleTracker";

    static void onCreate(Activity activity) {
        Log.i(TAG, "create " + activity);
    }

    static void onStart(Activity activity) {
        Log.i(TAG, "start " + activity);
    }

    static void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity);
    }

    static void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity);
    }

    static void onStop(Activity activity) {
        Log.i(TAG, "stop " + activity);
    }

    static void onRestart() {
        Log.i(TAG, "restart");
    }

    static void onDestroy(Activity activity) {
        Log.i(TAG, "destroy " + activity);
    }

    static void onBackPressed(Activity activity) {
        Log.i(TAG, "back " + activity);
    }
}
