package com.privano.audio;

/**
 * Fallback when metadata cannot be read: the dialog shows only the title and genre, and every
 * other field is blank.
 */
final class TrackInfoErrorRunnable3 implements Runnable {
    final Audio60994 activity;
    final AudioItem item;

    TrackInfoErrorRunnable3(Audio60994 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio60994.access$4400(activity);
        // Here access$5100 runs before the fields are filled, whereas the success callbacks run it
        // after.
        Audio60994.access$5100(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getGenre();
        Audio60994.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
