package com.privano.audio;

// Shows the track info dialog without metadata when the metadata could not be read.
final class TrackInfoErrorTask implements Runnable {
    final Audio60993 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio60993 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the title and file name come from the item here; every metadata field is left
        // blank.
        audio.removeDialog(3);

        // Reset values
        audio.trackInfoTask = null;

        // Show dialog
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // This label keeps the failure path apart from the "MediaMetadata" path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
