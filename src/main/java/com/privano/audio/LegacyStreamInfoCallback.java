/*
 * Receives stream details for one AudioItem on Audio61000, fills the activity's track-info fields
 * from them and opens the track-info dialog, after closing the progress dialog and clearing the
 * running task.
 */
package com.privano.audio;

final class LegacyStreamInfoCallback implements StreamInfoListener {

    final Audio61000 activity;
    final AudioItem item;

    LegacyStreamInfoCallback(Audio61000 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(Audio61000.GETTING_TRACK_INFO_PROGRESS_DIALOG);
        activity.trackInfoTask = null;
        // StreamInfo.empty() is compared by reference, so only that exact object counts as no
        // data; either way the dialog is shown.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line: "Radio" and
            // "Tune" give "Radio\n\nTune" with Android's "\n" separator.
            if (streamInfo.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            else
                activity.trackInfoTitle = item.getTitle();
            // Five lines: online for a non-zero status and offline for 0, then current and unique
            // listeners, peak, maximum and bitrate, each formatted by a string resource.
            activity.trackInfoShoutcast =
                (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + lineSeparator +
                activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + lineSeparator +
                activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + lineSeparator +
                activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + lineSeparator +
                activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Stream details carry no artist, album or year, so these are blanked, and the scroll
        // offset is reset to the top.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio61000.TRACK_INFO_DIALOG);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
