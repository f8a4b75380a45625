/*
 * Takes the stream info fetched for an item and builds the track-info title and a multi-line
 * stream status text from it. It then clears the pending fetch, removes dialog 3 and shows dialog
 * 2. Artist, album and year are always blanked on this path.
 */
package com.privano.audio;

final class MetadataInfoCallback
  implements StreamInfoListener
{
  final Audio60997 activity;
  final AudioItem item;

  MetadataInfoCallback(Audio60997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    // Both null and the shared empty instance (compared by identity) fall back to the item's title
    // alone with blank status text.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // Example: item title "Radio" and song title "Tune" give "Radio", two line separators, then
      // "Tune". An empty song title leaves just "Radio".
      if (info.getSongTitle().length() > 0)
        activity.trackInfoTitle = (item.getTitle() + separator + separator + info.getSongTitle());
      else
        activity.trackInfoTitle = item.getTitle();
      // Five lines joined by the platform line separator: online or offline (any nonzero status
      // counts as online), current with unique listeners, peak, maximum and bitrate.
      activity.trackInfoShoutcast = new StringBuilder()
        .append(info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
          : activity.getString(R.string.metadata_status_offline)).append(separator)
        .append(activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
          info.getUniqueListeners())).append(separator)
        .append(activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(separator)
        .append(activity.getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(separator)
        .append(activity.getString(R.string.metadata_bitrate, info.getBitrate())).toString();
    }
    else
    {
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoShoutcast = "";
    }
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.getDescription();
    // The scroll offset resets so the new text is shown from the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.gettingTrackItem = null;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
  }
}
