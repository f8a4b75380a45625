/*
 * Declares only cancel with AsyncTask's signature, so tasks that extend AsyncTask satisfy it
 * without any extra code.
 */
package com.privano.audio;

/**
 * The track-info loader a screen holds while the "getting track info" dialog is shown, so that
 * cancelling the dialog can cancel it (MetadataLoader, StreamInfoTask, RemoteInfoTask).
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
