/*
 * Shows the track info dialog of an Audio61000 screen without metadata, using only the track's
 * title and description. It removes the progress dialog, clears the task and the pending item,
 * blanks artist, album, year and status text, and logs an error event.
 */
package com.privano.audio;

final class TrackInfoErrorTask3 implements Runnable {
    final Audio61000 audio;
    final AudioItem track;

    TrackInfoErrorTask3(final Audio61000 a, final AudioItem item) {
        super();
        audio = a;
        track = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio61000.GETTING_TRACK_INFO_PROGRESS_DIALOG);
        audio.trackInfoTask = null;
        // Unlike the success path, pendingTrackInfoItem is cleared here before the fields are filled.
        audio.pendingTrackInfoItem = null;
        // All fields are still set before showDialog, so the dialog reads this track's values.
        audio.trackInfoTitle = track.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio61000.TRACK_INFO_DIALOG);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
