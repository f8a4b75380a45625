package com.privano.audio;

/**
 * Shows stream details for one item once the stream-info lookup returns. Artist, album and year
 * always come out empty on this path.
 */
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
        // Null and the shared empty StreamInfo both mean no data. Only the item's title is shown
        // then, and the stream text is cleared.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title goes two line separators below the item title, e.g. "Item" + sep + sep
            // + "Song".
            if (streamInfo.getSongTitle().length() > 0)
                activity.trackInfoTitle = (new StringBuilder(String.valueOf(item.getTitle()))).append(lineSeparator).append(lineSeparator).append(streamInfo.getSongTitle()).toString();
            else
                activity.trackInfoTitle = item.getTitle();
            // Five lines: online if status is nonzero, otherwise offline, then current/unique
            // listeners, peak, max and bitrate.
            activity.trackInfoShoutcast = (new StringBuilder(String.valueOf(streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)))).append(lineSeparator).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streamInfo.getPeakListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streamInfo.getMaxListeners())
            })).append(lineSeparator).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streamInfo.getBitrate())
            })).toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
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
