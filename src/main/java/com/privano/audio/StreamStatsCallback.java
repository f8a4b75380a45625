/*
 * Receives stream statistics for a track info request, closes progress dialog 3, and fills the
 * activity's track info fields before showing dialog 2. With usable stats, the title gains the
 * current song and a five-line status block is built. Otherwise only the item's title and
 * description are shown. The pending task and item are cleared so that a new request can start.
 */
package com.privano.audio;

// Fills the track info dialog with the status of the stream.
final class StreamStatsCallback implements StreamInfoListener {
    final Audio60993 audio;
    final AudioItem item;

    StreamStatsCallback(Audio60993 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo stats) {
        audio.removeDialog(3);

        audio.trackInfoTask = null;

        // Both null and the shared empty instance mean no stream data is available.
        if (stats != null && stats != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item "Radio X" playing "Tune" gives the title "Radio X", a blank line, then
            // "Tune".
            if (stats.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + nl + nl + stats.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            StringBuilder scInfo = new StringBuilder();
            // Any nonzero status counts as online.
            if (stats.getStatus() != 0) {
                scInfo.append(audio.getString(R.string.metadata_status_online));
            } else {
                scInfo.append(audio.getString(R.string.metadata_status_offline));
            }
            scInfo.append(nl);
            scInfo.append(audio.getString(R.string.metadata_current_listeners, stats.getCurrentListeners(), stats.getUniqueListeners()));
            scInfo.append(nl);
            scInfo.append(audio.getString(R.string.metadata_peak_listeners, stats.getPeakListeners()));
            scInfo.append(nl);
            scInfo.append(audio.getString(R.string.metadata_max_listeners, stats.getMaxListeners()));
            scInfo.append(nl);
            scInfo.append(audio.getString(R.string.metadata_bitrate, stats.getBitrate()));
            audio.trackInfoShoutcast = scInfo.toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        // Stream results carry no artist, album or year, so these are blanked; otherwise values
        // from a previous request would carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();

        // The new dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.gettingTrackInfoItem = null;
        // All fields are set before showDialog so that the dialog reads complete values when it is
        // built.
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
