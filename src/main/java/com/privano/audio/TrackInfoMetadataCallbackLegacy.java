package com.privano.audio;

// Fills the track info dialog with the metadata read from the track.
final class TrackInfoMetadataCallbackLegacy implements MediaMetadataListener {
    final Audio60992 audio;
    final AudioItem item;

    TrackInfoMetadataCallbackLegacy(Audio60992 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(TrackMetadata metadata) {
        // Dialog 3 is removed first on both paths, before dialog 2 opens below.
        audio.removeDialog(3);

        audio.resetTrackInfoState();

        audio.trackInfoTitle = item.getTitle();

        // With null metadata the dialog still opens, showing empty artist, album and year rather
        // than null.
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
