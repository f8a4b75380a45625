package com.privano.audio;

// Fills the track info dialog with the status of the stream.
final class StreamStatsCallback implements StreamInfoListener {
    final Audio60992 audio;
    final AudioItem item;

    StreamStatsCallback(Audio60992 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamStatsReady(StreamInfo stats) {
        audio.removeDialog(3);

        audio.resetTrackInfoState();

        // Both null and the shared StreamInfo.empty() instance, compared by reference, fall back
        // to the plain title and an empty trackInfoShoutcast.
        if (stats != null && stats != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // The song goes below the title after a blank line, e.g. "Title" + nl + nl + "Song";
            // an empty song leaves the title alone.
            if (stats.getCurrentSong().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + nl + nl + stats.getCurrentSong();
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
            // The block ends up with five lines: status, current/unique listeners, peak, max and
            // bitrate, separated by nl with none trailing.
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

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoFileName = item.getFileName();

        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;

        audio.prepareTrackInfo();
        audio.showDialog(2);

        Analytics.logEventWithLabel("Audio", "Show Track Info", "7.html");
    }
}
