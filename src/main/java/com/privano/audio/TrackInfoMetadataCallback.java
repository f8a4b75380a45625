/*
 * Receives metadata read from a track and closes progress dialog 3. It then stores the title,
 * artist, album and year in the activity's track info fields and shows dialog 2. A null result
 * blanks the three metadata fields instead. The request is then cleared so that another can start.
 */
package com.privano.audio;

// Fills the track info dialog with the metadata read from the track.
final class TrackInfoMetadataCallback implements MediaMetadataListener {
    final Audio60993 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio60993 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);

        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.getTitle();

        // Non-null metadata values are copied exactly as returned, with no empty-string fallback.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Metadata-based info has no stream status block.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
