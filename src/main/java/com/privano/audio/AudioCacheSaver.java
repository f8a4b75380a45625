/*
 * Runs on the IntentService worker thread, one request at a time: it writes the AUDIO_CACHE map
 * through the map's own write method into the app-private file FILENAME, then broadcasts the
 * result with that name. AudioCacheService_AudioCacheSaverReceiver takes the answer and applies it
 * only when the name matches the service's savingFile.
 */
package com.privano.audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map (AUDIO_CACHE) to the file FILENAME in the app's storage, and answers
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.privano.ruquiabsawt.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffered bytes, so an IOException from that last flush is
                // caught below and also answers ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the action suffix, for example
        // com.privano.ruquiabsawt.AudioCacheSaver.broadcast.ERROR, which the saver receiver
        // compares against.
        Intent answer = new Intent("com.privano.ruquiabsawt.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.privano.ruquiabsawt.extra.FILENAME", fileName);
        this.sendBroadcast(answer);
    }
}
