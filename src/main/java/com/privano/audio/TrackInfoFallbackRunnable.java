/*
 * Shows the track-info dialog built from the item alone. It closes the loading dialog, clears the
 * task and pending item, empties the artist, album, year and stream text, and takes the title and
 * description from the item. It then resets the scroll, sets the showing flag, opens the dialog
 * and logs an analytics event.
 */
package com.privano.audio;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio61001 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio61001 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio61001.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
