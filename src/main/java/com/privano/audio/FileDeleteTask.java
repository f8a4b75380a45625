/*
 * Runs doInBackground on a worker thread and onPostExecute on the main thread, where
 * DeleteCallback updates the cache.
 */
package com.privano.audio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named off the main thread and hands the result to its DeleteCallback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    // True only when every file was deleted
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Every path is tried even after one fails; with no paths at all the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleted(deleted);
    }
}
