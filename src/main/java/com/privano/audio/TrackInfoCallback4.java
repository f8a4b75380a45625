/*
 * Shows media metadata for one track of an Audio61000 screen. It removes the progress dialog,
 * clears trackInfoTask, and fills the track info fields from the track and the metadata. It then
 * resets the scroll, shows TRACK_INFO_DIALOG and logs an analytics event.
 */
package com.privano.audio;

final class TrackInfoCallback4 implements MediaMetadataListener {
    final Audio61000 audio;
    final AudioItem track;

    TrackInfoCallback4(final Audio61000 a, final AudioItem item) {
        super();
        audio = a;
        track = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata meta) {
        audio.removeDialog(Audio61000.GETTING_TRACK_INFO_PROGRESS_DIALOG);
        // Every field is assigned before showDialog, so onPrepareDialog sees this track's values.
        audio.trackInfoTask = null;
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
        // ScrollRunnable4 reads this value, so zero puts the newly shown info back at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio61000.TRACK_INFO_DIALOG);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
