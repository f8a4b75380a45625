/*
 * Static switches read by the cache code; the class has no instances. Two return fixed answers,
 * and one reads the current external storage state on every call.
 */
package com.privano.audio;

import android.os.Environment;

/**
 * The cache's settings. Cached files are kept on external storage, so the cache may use storage
 * only while it is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Whether a cached mark is kept only while its file is still there. The app offers no setting for
     * it: a mark whose file is gone is dropped.
     */
    public static boolean isOfflineMode() {
        return true;
    }

    /** Whether queued downloads start by themselves. The app offers no setting for it: they don't. */
    public static boolean isAutoCacheEnabled() {
        return false;
    }

    public static boolean isStorageEnabled() {
        // Only a fully mounted volume counts; a read-only mount or a removed card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
