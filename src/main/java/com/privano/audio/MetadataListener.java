/*
 * Handles the result of a metadata load for one item: removes dialog 3, drops the loader, fills
 * the activity's track-info fields and shows dialog 2, then records an analytics event.
 */
package com.privano.audio;

final class MetadataListener implements MediaMetadataListener {
    
    final Audio60990 activity;
    
    final AudioItem item;
    
    MetadataListener(Audio60990 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        
        activity.trackInfoTitle = item.getTitle();
        // The title always comes from the item rather than the metadata; a null result blanks
        // artist, album and year, and the Shoutcast field is blank in both cases.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
    
}
