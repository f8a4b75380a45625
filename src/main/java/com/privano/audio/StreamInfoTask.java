/*
 * Reads a remote track's tags off the UI thread. The caller passes the track URL to execute, and
 * doInBackground fills a TrackMetadataBuilder from a MediaMetadataRetriever. onPostExecute
 * delivers the result to a MediaMetadataListener unless the task was cancelled. The retriever is
 * released in every case, whether reading succeeded or not.
 */
package com.privano.audio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Background task that reads the tags of a track that is not bundled (an http URL) and passes a
 * TrackMetadata to the listener on the UI thread; TrackMetadata.empty() when it cannot be read.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

    private MediaMetadataListener listener;

    public StreamInfoTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // A new retriever is made for each run, so runs share no native state.
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The header form is the one that reads a network source.
            mmr.setDataSource(params[0], new HashMap<String, String>());
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // When the artist tag is absent, the album artist is used, and if both are missing the
            // builder stores "".
            if (artist == null) {
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            // Any tag the retriever returns as null becomes "" in the builder, and duration keeps
            // the retriever's string of milliseconds.
            return new TrackMetadataBuilder()
                    .setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist)
                    .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            // setDataSource reports an unreadable source with a RuntimeException such as
            // IllegalArgumentException, so a bad URL ends as the shared empty result.
            return TrackMetadata.empty();
        } finally {
            try {
                // release is declared to throw IOException, so it is caught here rather than
                // escaping the finally block and replacing the value being returned.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener lets the task drop its reference to the receiver as soon as it is
        // cancelled.
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // A result after cancel, or after the listener was cleared, is dropped.
        if (!isCancelled() && listener != null) {
            listener.onMetadata(result);
        }
    }
}
