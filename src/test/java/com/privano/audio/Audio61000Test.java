package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio61000's jobs as a user runs them: the list, its taps, buttons, menus and context menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Audio61000Test {
    private static final String STATION = "http://127.0.0.1:" + Stations.PORT + "/audio61000/";
    private Audio61000 screen;

    @Before
    public void open() throws Exception {
        Stations.start();
        screen = Start.launch(Audio61000.class);
        Start.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Start.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Start.run();
    }

    private void contextMenu(int position, int item) {
        ListView list = screen.getListView();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (screen.getString(item).equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                Start.run();
                return;
            }
        }
        fail("no context menu item " + screen.getString(item));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        Launcher launcher = Start.launch(Launcher.class);
        int entry = Arrays.asList(Launcher.SCREENS).indexOf(Audio61000.class);
        assertEquals("Midday Chimes", launcher.getListView().getItemAtPosition(entry));
        launcher.getListView().performItemClick(null, entry, entry);
        assertEquals(Audio61000.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        ListView list = screen.getListView();
        assertEquals(6, list.getCount());
        assertEquals("Low Chime", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("The station's live stream", ((AudioItem) list.getItemAtPosition(3)).getDescription());
        assertEquals("Station Extra Two", ((AudioItem) list.getItemAtPosition(5)).getTitle());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() {
        AudioService player = Start.service(AudioService.class);
        screen.getListView().performItemClick(null, 1, 1);
        Start.run();
        assertEquals("High Chime", text(R.id.track_title));
        assertTrue(player.isPlaying() && shown(R.id.pause) && !shown(R.id.play));
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(player.isPlaying() && shown(R.id.pause));
        click(R.id.next);
        assertEquals("Evening Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High Chime", text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        Start.run();
        assertEquals(600, player.getPosition());

        menu(R.id.stop);
        assertTrue(player.isStopped() && shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));

        screen = Start.launch(Audio61000.class);
        Start.run();
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        menu(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
    }

    /** Waits for the info dialog and closes it with OK. (Robolectric prepares a reused dialog only once.) */
    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        assertTrue(Start.until(() -> screen.showingTrackInfo));
        Dialog info = ShadowDialog.getLatestDialog();
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run();
        return info;
    }

    @Test
    public void showsTrackInfoAndTheErrorToast() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Low Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A bundled chime at 392 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        ShadowMediaMetadataRetriever.addMetadata(STATION + "evening.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        trackInfo(2);
        assertEquals("Evening Track The Band", screen.trackInfoTitle + " " + screen.trackInfoArtist);
        trackInfo(3);
        assertTrue(screen.trackInfoTitle.startsWith("Evening Live") && screen.trackInfoTitle.endsWith("Evening Song"));
        assertTrue(screen.trackInfoShoutcast.contains("96"));

        // The system brings the screen back with its "getting track info" dialog but without the track.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        Robolectric.buildActivity(Audio61000.class).setup(state);
        Start.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesTheRest() {
        contextMenu(0, R.string.audio_context_menu_ringtone);
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        contextMenu(3, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheBarAndTheContextMenu() {
        menu(R.id.share);
        assertEquals("Listening to Low Chime", sharedText());
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening Track " + STATION + "evening.wav", sharedText());
    }

    @Test
    public void upAboutAndGoToCurrentTrack() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        menu(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshesLoadsAndSavesItsPlaylist() {
        File saved = screen.getFileStreamPath("Audio61000_playlist.json");
        assertTrue(saved.isFile());
        assertEquals(CacheError.SAVED, Audio61000_PlaylistManager.readStatus(screen));

        shadowOf(screen.getApplication()).clearBroadcastIntents();
        screen = Start.launch(Audio61000.class);
        Start.run();
        assertEquals(6, screen.getListView().getCount());
        assertTrue(broadcast("PLAYLIST_LOADED"));

        shadowOf(screen.getApplication()).clearBroadcastIntents();
        menu(R.id.refresh);
        assertTrue(broadcast("PLAYLIST_EXPANDED"));
        assertEquals(6, screen.getListView().getCount());
    }

    private boolean broadcast(String name) {
        return shadowOf(screen.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast." + name));
    }
}
