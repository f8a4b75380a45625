/*
 * Receives metadata for one item, closes dialog 3 and clears the pending task, then fills the
 * activity's track-info fields and shows dialog 2.
 */
package com.privano.audio;

final class MetadataCallback implements MediaMetadataListener {
    final Audio60995 activity;
    final AudioItem item;

    MetadataCallback(Audio60995 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;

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
        // The stream-status text is always blank here; only the stream callbacks fill it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
