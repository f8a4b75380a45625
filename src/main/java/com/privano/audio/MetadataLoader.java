/*
 * Reads tags from an asset file descriptor on a background thread with MediaMetadataRetriever and
 * hands a TrackMetadata to a listener on the UI thread. doInBackground uses only the first
 * descriptor and returns an empty result when it is null or extraction fails. onPostExecute
 * delivers the result unless the task was cancelled, and onCancelled drops the listener so a late
 * result reaches no one.
 */
package com.privano.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Integer, TrackMetadata> implements TrackInfoTask {
    
    /**
     * Not final, because onCancelled sets it to null.
     */
    private MediaMetadataListener listener;
    
    /**
     * Creates an instance that reports to the given listener. Upon invoking {@link #doInBackground(AssetFileDescriptor[])},
     * this instance will begin loading the metadata of the given descriptor.
     * 
     * @param listener
     *            the listener to be notified when metadata is retrieved
     */
    public MetadataLoader(MediaMetadataListener listener) {
        this.listener = listener;
    }
    
    /**
     * Retrieve the metadata for the track
     * 
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Created before the null check, so the finally block below can release it on every path
        // through the try.
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        
        // A null first descriptor skips extraction and yields TrackMetadata.empty(); calling
        // execute with no arguments would throw ArrayIndexOutOfBoundsException here.
        if (params[0] != null) {
            try {
                final AssetFileDescriptor afd = params[0];
                mmr.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                final String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // Falls back to the album-artist tag when the artist tag is absent.
                if (artist == null) {
                    artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }
                // Tags that are absent come back as null and are passed to the builder as they
                // are.
                return new TrackMetadataBuilder()
                        .setTitle(title)
                        .setArtist(artist)
                        .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException ex) {
                // Both catches log the failure and fall through to the empty result; the second
                // catch covers any other runtime failure from setting the source or extracting
                // tags.
                ex.printStackTrace();
            } catch (RuntimeException rex) {
                rex.printStackTrace();
            } finally {
                // Runs after a successful return as well, so the retriever is released whether or
                // not extraction worked.
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Reached when the descriptor is null or extraction threw.
        return TrackMetadata.empty();
    }
    
    @Override
    protected void onCancelled() {
        listener = null;
    }
    
    /**
     * Notify the listener
     * 
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onMetadata(result);
            }
        }
    }

}
