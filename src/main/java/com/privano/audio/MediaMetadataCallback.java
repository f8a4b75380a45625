package com.privano.audio;

/**
 * Fills the track info dialog from tag metadata for the given item.
 */
final class MediaMetadataCallback
  implements MediaMetadataListener
{
  final Audio60997 activity;
  final AudioItem item;

  MediaMetadataCallback(Audio60997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    activity.removeDialog(3);
    Audio60997.access$4400(activity);
    activity.infoTitle = item.getTitle();
    // Null metadata leaves artist, album and genre empty rather than showing stale values.
    if (metadata != null)
    {
      activity.infoArtist = metadata.getArtist();
      activity.infoAlbum = metadata.getAlbum();
      activity.infoGenre = metadata.getGenre();
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    // Stream status is always cleared on this path.
    activity.infoStreamStatus = "";
    activity.infoDescription = item.getDescription();
    Audio60997.access$4800(activity);
    activity.trackInfoShowing = true;
    Audio60997.access$5100(activity);
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
