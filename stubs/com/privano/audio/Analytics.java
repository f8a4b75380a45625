/*
 * Methods only write a log line under one tag; logSource drops its label, and both checks always
 * return false.
 */
package com.privano.audio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to: it sends nothing and logs what it is given.
 */
final class Analytics {
    private static final String TAG = "Analytics";

    static boolean isEnabled() {
        return false;
    }

    static boolean isNoticeRequired(Context context) {
        return false;
    }

    static void init(Activity activity) {
        Log.i(TAG, "init " + activity);
    }

    static void startSession(Activity activity, String name) {
        Log.i(TAG, "session start " + name);
    }

    static void endSession(Activity activity) {
        Log.i(TAG, "session end " + activity);
    }

    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }

    static void logSource(String category, String source, String label) {
        Log.i(TAG, "source " + category + "/" + source);
    }

    static void trackScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    static void flushEvents() {
        Log.i(TAG, "flush");
    }
}
