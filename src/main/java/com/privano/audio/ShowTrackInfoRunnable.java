package com.privano.audio;

/**
 * Fallback for the track info dialog: shows only the item's title and description, and logs it as
 * the AssetFileDescriptor error case.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio60996 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio60996 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void run()
  {
    activity.removeDialog(3);
    Audio60996.access$4400(activity);
    Audio60996.access$5100(activity);
    activity.infoTitle = item.getTitle();
    // Blanked so that artist, album, genre and stream status from an earlier track never show
    // here.
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoStreamStatus = "";
    activity.infoDescription = item.getDescription();
    Audio60996.access$4800(activity);
    activity.trackInfoShowing = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
