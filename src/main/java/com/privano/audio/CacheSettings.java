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
}
