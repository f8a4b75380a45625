package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio60998 ("Evening Chimes") opened from the launcher, one test per job of the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio60998Test {
    private Audio60998 screen;
    private AudioService service;

    @Before
    public void openFromLauncher() throws Exception {
        Stations.start();
        Launcher launcher = Start.launch(Launcher.class);
        int entry = Arrays.asList(Launcher.SCREENS).indexOf(Audio60998.class);
        launcher.getListView().performItemClick(null, entry, entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio60998.class.getName(), intent.getComponent().getClassName());
        screen = Start.launch(Audio60998.class);
        service = Start.service(AudioService.class);
        Start.run();
    }

    private void tapRow(int row) {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(row), row, row);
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

    /** Long-presses a row and picks the entry of its context menu that has this title. */
    private void contextItem(int row, int title) {
        ListView list = screen.getListView();
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, so the row is laid out
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                menu.getListView().performItemClick(null, i, i);
                Start.run();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the track info of a row; returns its texts and closes it with OK. */
    private String[] trackInfo(int row) throws InterruptedException {
        contextItem(row, R.string.audio_context_menu_track_info);
        assertTrue(Start.until(() -> screen.showingTrackInfo));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] texts = {text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)};
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
        return texts;
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensAndListsItsTracks() {
        ListView list = screen.getListView();
        assertEquals(5, list.getCount());
        assertEquals("Low Chime", ((AudioItem) list.getItemAtPosition(0)).getTitle());
        assertEquals("Station Live", ((AudioItem) list.getItemAtPosition(4)).getTitle());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnIt() {
        tapRow(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Middle Chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Start.run();
        assertEquals(600, service.getPosition());
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatShowAndSurviveARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        Audio60998 restarted = Robolectric.buildActivity(Audio60998.class).setup().get();
        assertEquals(PlayOrder.SHUFFLE, restarted.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, restarted.playlist.getRepeatMode());
        shadowOf(restarted).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, restarted.getPlaylistMode());
    }

    @Test
    public void trackInfoForABundledTrackAnHttpTrackAndALiveStream() throws Exception {
        String[] info = trackInfo(0);
        assertEquals("Low Chime", info[0]);
        assertEquals("A bundled chime at 392 Hz", info[3]);

        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station Band");
        assertEquals("The Station Band", trackInfo(3)[1]);

        String stream = trackInfo(4)[2];
        assertTrue(stream, stream.startsWith("Status: online"));

        // The progress dialog shown with no track to look up gives the error toast.
        screen.showDialog(3);
        Start.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesWhatItCannot() {
        contextItem(0, R.string.audio_context_menu_ringtone);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(3, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }

        contextItem(4, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheBarAndFromTheContextMenu() {
        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to High Chime", sharedText());
        contextItem(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Station Track http://localhost:8765/track.wav", sharedText());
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
}
