/*
 * Runs when track metadata cannot be read. It closes progress dialog 3, clears the pending
 * request, and shows track info dialog 2 with only the item's title and description. It also logs
 * an analytics event marking the failure.
 */
package com.privano.audio;

// Shows the track info dialog without metadata when the metadata could not be read.
final class TrackInfoErrorTaskLegacy implements Runnable {
    final Audio60993 audio;
    final AudioItem item;

    TrackInfoErrorTaskLegacy(Audio60993 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // Reset values
        audio.trackInfoTask = null;

        // Show dialog
        audio.gettingTrackInfoItem = null;
        // Every other field is blanked, so nothing from an earlier track appears.
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
