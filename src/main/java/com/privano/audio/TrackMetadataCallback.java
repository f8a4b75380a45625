/*
 * Fills Audio60998's track-info fields from media metadata for one item and opens dialog 2, after
 * removing dialog 3 and clearing the running task.
 */
package com.privano.audio;

final class TrackMetadataCallback implements MediaMetadataListener {

    final Audio60998 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio60998 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // Null metadata still opens the dialog, with artist, album and year blanked; non-null
        // metadata values are copied as returned.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path carries no stream details, so the stream text is cleared and the scroll offset
        // reset to the top.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
