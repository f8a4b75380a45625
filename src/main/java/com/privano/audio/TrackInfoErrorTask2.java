/*
 * Opens dialog 2 with only the item's own title and description when track info could not be read,
 * after removing dialog 3 and clearing the task and pending item.
 */
package com.privano.audio;

final class TrackInfoErrorTask2 implements Runnable {

    final Audio60998 activity;
    final AudioItem item;

    TrackInfoErrorTask2(Audio60998 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // The fields are shared with the other track-info paths, so these are blanked to keep an
        // earlier lookup's values out of the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The event label sets this path apart from the MediaMetadata and stream-info ones.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
