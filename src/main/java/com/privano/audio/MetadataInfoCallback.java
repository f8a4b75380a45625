package com.privano.audio;

/**
 * Fills the track info dialog from stream server data, and falls back to the item alone when there
 * is none.
 */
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
    Audio60997.access$4400(activity);
    // The shared empty instance counts as no data, the same as null.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With a song title present, the title becomes "Radio", a blank line, then "Song", joined by
      // the platform line separator.
      if (info.getSongTitle().length() > 0)
        activity.infoTitle = (item.getTitle() + separator + separator + info.getSongTitle());
      else
        activity.infoTitle = item.getTitle();
      // Five lines: online or offline (a nonzero status means online), current and unique
      // listeners, peak, maximum, and bitrate.
      activity.infoStreamStatus = new StringBuilder()
        .append(info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
          : activity.getString(R.string.metadata_status_offline)).append(separator)
        .append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()),
          Integer.valueOf(info.getUniqueListeners()))).append(separator)
        .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners()))).append(separator)
        .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners()))).append(separator)
        .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()))).toString();
    }
    else
    {
      activity.infoTitle = item.getTitle();
      activity.infoStreamStatus = "";
    }
    // Stream data never carries these fields, so they are always blanked.
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoDescription = item.getDescription();
    Audio60997.access$4800(activity);
    activity.trackInfoShowing = true;
    Audio60997.access$5100(activity);
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
  }
}
