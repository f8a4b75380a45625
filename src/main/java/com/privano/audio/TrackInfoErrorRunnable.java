/*
 * Runs when track info can't be loaded: clears the loader and pending item, removes dialog 3 and
 * shows dialog 2 with only the item's title and description, then records the failure as an
 * analytics event.
 */
package com.privano.audio;

final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio60990 activity;
    
    final AudioItem item;
    
    TrackInfoErrorRunnable(Audio60990 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
        
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Reset to the top so the new dialog does not inherit an earlier scroll offset.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
}
