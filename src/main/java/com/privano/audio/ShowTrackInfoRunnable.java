/*
 * Shows the track-info dialog using only the item's own title and description, after removing
 * dialog 3 and clearing the pending fetch.
 */
package com.privano.audio;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio60997 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio60997 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void run()
  {
    activity.removeDialog(3);
    // With trackInfoTask cleared, a later cancel of the task does nothing.
    activity.trackInfoTask = null;
    activity.gettingTrackItem = null;
    activity.trackInfoTitle = item.getTitle();
    // Blanked so that artist, album, year and stream status from an earlier track never show
    // here.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    // Zeroing the saved offset starts the dialog's text at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
