package com.privano.audio;

// Fills the track info dialog with the metadata read from the track.
final class TrackInfoMetadataCallback implements MediaMetadataListener {
    final Audio60991 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio60991 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(TrackMetadata metadata) {
        // Dialog 3 is removed first on both the metadata and the null path, so it is gone before
        // dialog 2 opens.
        audio.removeDialog(3);

        audio.resetTrackInfoState();

        audio.trackInfoTitle = item.getTitle();

        // Null metadata still opens the dialog, with artist, album and year as empty strings
        // rather than null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoFileName = item.getFileName();

        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;

        audio.prepareTrackInfo();
        audio.showDialog(2);

        Analytics.logEventWithLabel("Audio", "Show Track Info", "MediaMetadata");
    }
}
