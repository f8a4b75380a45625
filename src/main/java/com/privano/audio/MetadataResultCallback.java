/*
 * Receives media metadata for one item, closes the getting-info dialog, fills the activity's
 * track-info fields and opens the track-info dialog. A null result leaves artist, album and year
 * empty, while the title and description always come from the item.
 */
package com.privano.audio;

/**
 * Shows dialog 2 with artist, album and year from media metadata.
 */
final class MetadataResultCallback implements MediaMetadataListener {
    final Audio61001 audio;
    final AudioItem item;

    MetadataResultCallback(Audio61001 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        // Once infoTask is cleared, a later cancel of the loading dialog finds no task to stop.
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoYear = metadata.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream-status text is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // All fields are set before showDialog(Audio61001.DIALOG_TRACK_INFO) and its onPrepareDialog run.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(Audio61001.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
