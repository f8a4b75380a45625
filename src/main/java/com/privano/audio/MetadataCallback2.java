/*
 * Turns stream info for one track of an Audio61001 screen into the track info dialog. It removes
 * the progress dialog and clears infoTask. It builds the title and a multi-line status text from
 * the info, blanks artist, album and year, and resets the scroll position. Only then does it show
 * DIALOG_TRACK_INFO, so the dialog reads fields already filled.
 */
package com.privano.audio;

final class MetadataCallback2 implements StreamInfoListener {
    final Audio61001 audio;
    final AudioItem track;

    MetadataCallback2(final Audio61001 audio, final AudioItem item) {
        super();
        this.audio = audio;
        track = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        audio.infoTask = null;
        // A null result and the empty value both fall back to the plain track title with no status
        // text; the second test compares references.
        if (info != null && info != StreamInfo.empty()) {
            final String nl = System.getProperty("line.separator");
            // Example: title "X" with song title "Y" gives "X", two line separators, then "Y"; an
            // empty song title leaves just "X".
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = track.getTitle() + nl + nl + info.getSongTitle();
            } else {
                audio.trackInfoTitle = track.getTitle();
            }
            // A status of 0 reads as offline and any other value as online; the five lines are
            // joined with the platform line separator.
            audio.trackInfoShoutcast = 
                ((info.getStatus() != 0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) +
                nl +
                audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) +
                nl +
                audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) +
                nl +
                audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) +
                nl +
                audio.getString(R.string.metadata_bitrate, info.getBitrate());
        } else {
            audio.trackInfoTitle = track.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = track.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio61001.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

}
