/*
 * Shows the track info dialog of an Audio61001 screen without metadata, using only the track's
 * title and description. It removes the progress dialog, clears infoTask and pendingItem, blanks
 * artist, album, year and status text, and logs an error event.
 */
package com.privano.audio;

final class TrackInfoErrorTask4 implements Runnable {
    final Audio61001 audio;
    final AudioItem track;

    TrackInfoErrorTask4(final Audio61001 audio, final AudioItem item) {
        super();
        this.audio = audio;
        track = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        audio.infoTask = null;
        // Unlike the success path, pendingItem is cleared here before the fields are filled.
        audio.pendingItem = null;
        // All fields are still set before showDialog, so the dialog reads this track's values.
        audio.trackInfoTitle = track.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio61001.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
