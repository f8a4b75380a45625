/*
 * Handles a stream-info result for one item. It closes dialog 3, clears the pending task, and
 * builds the title and a multi-line status block in the activity's track-info fields, then shows
 * dialog 2.
 */
package com.privano.audio;

final class StreamInfoCallback implements StreamInfoListener {
    final Audio60995 activity;
    final AudioItem item;

    StreamInfoCallback(Audio60995 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;

        // A null result and the shared empty instance are treated alike: plain title and no status
        // text.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");

            // Example: an item titled "Radio" playing "Song" gives "Radio", a blank line, then
            // "Song"; an empty song title leaves just "Radio".
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // A nonzero status selects the online string. The lines that follow fill the listener
            // counts and the bitrate into format string resources, separated by the platform line
            // separator.
            activity.trackInfoShoutcast =
                (info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + newline +
                activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline +
                activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline +
                activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline +
                activity.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        // Artist, album and year are always blank for stream info; only MetadataCallback fills
        // them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
