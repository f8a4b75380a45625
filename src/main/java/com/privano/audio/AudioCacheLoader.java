/*
 * Runs on the IntentService worker thread, one request at a time, so the file read stays off the
 * main thread. The reply always carries FILENAME so receivers can tell which cache file it
 * answers.
 */
package com.privano.audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the file FILENAME in the app's storage and answers LOADED with the
 * file name and the map (AUDIO_CACHE), or ERROR with the file name. A file not saved yet loads as
 * an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
        Intent answer = new Intent("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();
        if (this.getFileStreamPath(fileName).exists()) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(fileName)));
                try {
                    // The stream is closed in finally even when read throws, and the exception
                    // then turns the reply into ERROR.
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                // A damaged file, or one naming a status this version does not know
                answer.setAction("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.ERROR");
                // Dropping the map keeps a half-read cache out of the reply.
                cache = null;
            }
        }
        // Receivers must list the default category in their filters to match this reply.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.privano.ruquiabsawt.extra.FILENAME", fileName);
        if (cache != null) {
            answer.putExtra("com.privano.ruquiabsawt.extra.AUDIO_CACHE", cache);
        }
        this.sendBroadcast(answer);
    }
}
