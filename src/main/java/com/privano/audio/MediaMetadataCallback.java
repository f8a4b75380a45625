/*
 * Takes a track's fetched metadata and fills the activity's track-info fields from it and from the
 * item. It then removes dialog 3 and shows dialog 2.
 */
package com.privano.audio;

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
    // Clearing trackInfoTask, and gettingTrackItem below, marks the fetch finished, so a later
    // cancel of the task finds nothing pending.
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.getTitle();
    // Null metadata leaves artist, album and year empty rather than showing stale values.
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.getArtist();
      activity.trackInfoAlbum = metadata.getAlbum();
      activity.trackInfoYear = metadata.getYear();
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // This path has no stream status, so any earlier status text is blanked.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    // Resets the saved scroll offset, so the track-info view starts at the top for this item.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.gettingTrackItem = null;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
