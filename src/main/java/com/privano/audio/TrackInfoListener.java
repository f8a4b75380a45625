/*
 * Turns stream status info for one item into the activity's track-info fields, removing dialog 3
 * and showing dialog 2. When info is present, the current song is appended to the item title and
 * the Shoutcast field becomes a multi-line summary of status, listener counts and bitrate. Without
 * info, only the item title is set and the summary is blank. Artist, album and year are always
 * blank here.
 */
package com.privano.audio;

/**
 * Listener for stream metadata
 */
final class TrackInfoListener implements StreamInfoListener {
    
    final Audio60990 activity;
    
    final AudioItem item;
    
    TrackInfoListener(Audio60990 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        
        String status, currentListeners, peakListeners, maxListeners;
        // Compared by reference with StreamInfo.empty(), so only that exact object or null counts
        // as no info.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = this.item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            final String nl = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
            // an empty song title leaves the item title alone.
            if (info.getSongTitle().length() > 0) activity.trackInfoTitle = this.item.getTitle()+nl+nl+info.getSongTitle();
            else activity.trackInfoTitle = this.item.getTitle();
            // Any non-zero status counts as online.
            status = info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline);
            
            currentListeners = activity.getString(
                    R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners());
            peakListeners = activity.getString(
                    R.string.metadata_peak_listeners, info.getPeakListeners());
            maxListeners = activity.getString(
                    R.string.metadata_max_listeners, info.getMaxListeners());
            
            // Five lines joined with the platform line separator, with no trailing separator after
            // the bitrate line.
            activity.trackInfoShoutcast = status+nl+currentListeners+nl+peakListeners+nl+maxListeners+nl+
                    activity.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = this.item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

}
