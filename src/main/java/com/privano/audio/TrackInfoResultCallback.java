/*
 * Turns a stream-info result for one item into the track-info dialog. A null or empty result falls
 * back to the item's title and description only. Otherwise the song title is appended to the item
 * title and a multi-line stream-status block is built, while artist, album and year stay empty.
 * Both paths close the loading dialog, clear the task and pending item, reset the scroll and log
 * the same analytics event.
 */
package com.privano.audio;

final class TrackInfoResultCallback implements StreamInfoListener {
    final Audio61001 audio;
    final AudioItem item;

    TrackInfoResultCallback(Audio61001 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo metadata) {
        this.audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        this.audio.infoTask = null;
        // This compares by reference with StreamInfo.empty(), so only that exact instance counts
        // as empty.
        if (metadata == null || metadata == StreamInfo.empty()) {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoDescription = this.item.getDescription();
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.pendingItem = null;
            this.audio.showDialog(Audio61001.DIALOG_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "7.html");
            return;
        }
        String nl = System.getProperty("line.separator");
        // For example, item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
        if (metadata.getSongTitle().length() > 0) {
            this.audio.trackInfoTitle = this.item.getTitle() + nl + nl + metadata.getSongTitle();
        } else {
            this.audio.trackInfoTitle = this.item.getTitle();
        }
        // Builds five lines joined by the platform line separator: online or offline from the
        // status (nonzero means online), then current and unique listeners, peak listeners, max
        // listeners, and bitrate.
        this.audio.trackInfoShoutcast = (metadata.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)) + nl + this.audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + nl + this.audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + nl + this.audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + nl + this.audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // All fields are set before showDialog(Audio61001.DIALOG_TRACK_INFO) and its onPrepareDialog run.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(Audio61001.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
