package com.privano.audio;

/**
 * Shows dialog 2 with artist, album and genre from media metadata.
 */
final class MetadataResultCallback implements MediaMetadataListener {
    final Audio61002 audio;
    final AudioItem item;

    MetadataResultCallback(Audio61002 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.releaseInfoTask();
        this.audio.trackInfoTitle = this.item.getTitle();
        // Null metadata leaves these three fields empty instead of null.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoGenre = metadata.getGenre();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        // The status field is always empty here, so old stream status is cleared.
        this.audio.trackInfoStatus = "";
        this.audio.trackInfoDetails = this.item.getDetails();
        // All fields are set before prepareTrackInfo and showDialog(2) run.
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoScroll();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
