package com.privano.audio;

/**
 * Fallback when metadata cannot be read: the dialog shows only the title and description, and every
 * other field is blank.
 */
final class TrackInfoErrorRunnable3 implements Runnable {
    final Audio60995 activity;
    final AudioItem item;

    TrackInfoErrorRunnable3(Audio60995 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Here gettingTrackInfo is cleared before the fields are filled, whereas the success callbacks clear it
        // after.
        activity.gettingTrackInfo = null;

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
