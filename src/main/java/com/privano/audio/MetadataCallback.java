package com.privano.audio;

/**
 * Fills the track-info fields from file metadata; null metadata leaves artist, album and year
 * blank.
 */
final class MetadataCallback implements MediaMetadataListener {
    final Audio60994 activity;
    final AudioItem item;

    MetadataCallback(Audio60994 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        activity.removeDialog(3);
        Audio60994.access$4400(activity);

        activity.trackInfoTitle = item.getTitle();
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Listener statistics apply only to streams, so they are cleared for file metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getGenre();
        Audio60994.access$4800(activity);
        activity.showingTrackInfo = true;
        Audio60994.access$5100(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
