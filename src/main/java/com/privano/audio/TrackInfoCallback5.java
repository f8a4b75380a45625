/*
 * Shows media metadata for one track of an Audio61001 screen. It removes the progress dialog,
 * clears infoTask, and fills the track info fields from the track and the metadata. It then resets
 * the scroll, shows DIALOG_TRACK_INFO and logs an analytics event.
 */
package com.privano.audio;

final class TrackInfoCallback5 implements MediaMetadataListener {
    final Audio61001 audio;
    final AudioItem track;

    TrackInfoCallback5(final Audio61001 audio, final AudioItem item) {
        super();
        this.audio = audio;
        track = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata meta) {
        audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        // Every field is assigned before showDialog, so onPrepareDialog sees this track's values.
        audio.infoTask = null;
        audio.trackInfoTitle = track.getTitle();
        // Null metadata leaves artist, album and year empty rather than null; otherwise the values
        // pass through as returned.
        if (meta != null) {
            audio.trackInfoArtist = meta.getArtist();
            audio.trackInfoAlbum = meta.getAlbum();
            audio.trackInfoYear = meta.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.getDescription();
        // Zero starts the scroll position of the newly shown info at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio61001.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
