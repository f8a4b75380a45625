package com.privano.audio;

import android.os.Environment;

/**
 * The cache's settings. Cached files are kept on external storage, so the cache may use storage
 * only while it is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isStorageEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Cached marks stay on entries whose file is still there; the app has no setting to change it
    public static boolean isDeleteOldFilesEnabled() {
        return true;
    }

    // Queued downloads start by themselves whenever the cache may use storage
    public static boolean isDownloadEnabled() {
        return isStorageEnabled();
    }
}
