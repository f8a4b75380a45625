/*
 * Drives the screen through Robolectric as a user would, from the launcher entry through its track
 * list, transport controls, menus and context menu. Each test calls open(), which starts the
 * station stubs, launches the screen and blocks until the playlist shows seven rows, and then acts
 * through the User helpers. Results are checked in the view tree, the latest toast or dialog, the
 * running AudioService and the saved playlist file. Calling open() again within a test stands in
 * for a restart, so anything the first instance persisted (shuffle and repeat modes, the saved
 * playlist and its timestamp) is what the second instance must show.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio60993 screen's jobs, run from the launcher and the screen's own buttons and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio60993Test {
    /**
     * Prefix of the stubbed station's track URLs; metadata registered under it and the shared text
     * must match the URL exactly, so row 3's URL is this prefix plus "bell.wav".
     */
    private static final String STATION = "http://localhost:8765/audio60993/";
    /**
     * Replaced by each open(), so after a second open() it points at the new instance while the
     * earlier one is left running.
     */
    private Audio60993 screen;

    /** Opens the screen as a new user does and waits until its expandable playlist is listed. */
    private AudioService open() throws Exception {
        // The stubs are started before the launch so the playlist fetch made while the screen
        // opens has something to answer it.
        Stations.start();
        screen = Start.launch(Audio60993.class);
        // Both conditions are needed because the adapter is null until the list is first set; if
        // the count never reaches seven the assertion fails here rather than in a later row
        // lookup.
        assertTrue(Start.until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 7));
        // Callers that only need the screen ignore this; those that check playback state take the
        // service instance found here.
        return Start.service(AudioService.class);
    }

    /**
     * Depth-first search for a visible plain ProgressBar; the exact class comparison means
     * subclasses are not counted, and isShown also requires every ancestor to be visible.
     */
    private static boolean hasSpinner(View view) {
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop on its
        // first check and the method falls through to false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasSpinner(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() throws Exception {
        Launcher launcher = Start.launch(Launcher.class);
        ListView entries = launcher.getListView();
        int row = 0;
        // There is no bound on this scan; if no entry has this title, the loop runs past the
        // adapter's last item.
        while (!"Harbour Chimes".equals(entries.getAdapter().getItem(row))) {
            row++;
        }
        // Passing the laid-out child at the same index relies on the list starting at row 0; the
        // tall screen set in @Config leaves room for the rows these tests index.
        entries.performItemClick(entries.getChildAt(row), row, row);
        // The click only records the start intent; open() then launches the screen on its own, so
        // this check covers the launcher entry and nothing more.
        assertEquals(Audio60993.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        open();
        assertEquals("Harbour Chimes", screen.getSupportActionBar().getTitle());
        assertEquals("Low Chime", User.text(screen.getListView().getChildAt(0), R.id.title_text));
        assertEquals("Chimes Live", User.text(screen.getListView().getChildAt(4), R.id.title_text));
        assertEquals("Evening Bell Two", User.text(screen.getListView().getChildAt(6), R.id.title_text));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() throws Exception {
        AudioService service = open();
        // Row 1 is Middle Chime, so next moves to High Chime and prev returns to it.
        User.tapRow(screen, 1);
        assertTrue(service.isPlaying());
        assertEquals("Middle Chime", User.text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        User.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        User.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        User.click(screen, R.id.next);
        assertEquals("High Chime", service.getCurrentItem().getTitle());
        User.click(screen, R.id.prev);
        assertEquals("Middle Chime", service.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true stands in for a drag; the idle lets the
        // seek reach the service before its position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Start.idle();
        assertEquals(600, service.getPosition());

        // Stop is only in the options menu, unlike play, pause, next and prev, which are buttons.
        User.menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        AudioService service = open();
        // From a fresh start, the first tap on the shuffle box turns shuffle on and the first tap
        // on the repeat box selects repeat-one; the menu then changes repeat to all tracks.
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, User.icon(screen, R.id.indicator_repeat));
        User.menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The second open shows the saved modes before anything is tapped, and turning shuffle off
        // from the menu afterwards must still update the icon.
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));
        User.menu(screen, R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, User.icon(screen, R.id.indicator_shuffle));
    }

    @Test
    public void showsTrackInfoForBundledHttpAndLiveTracks() throws Exception {
        // Registered before the screen opens so the retriever returns this artist when row 3's URL
        // is queried.
        ShadowMediaMetadataRetriever.addMetadata(STATION + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Town Hall");
        open();
        View bundled = User.trackInfo(screen, 0);
        assertEquals("Low Chime", User.text(bundled, R.id.title_text));
        assertEquals("A bundled chime at 330 Hz", User.text(bundled, R.id.description_text));

        View http = User.trackInfo(screen, 3);
        assertEquals("Town Hall", User.text(http, R.id.artist_text));

        View live = User.trackInfo(screen, 4);
        assertTrue(User.text(live, R.id.title_text).endsWith("Evening Chimes Hour"));
        assertTrue(User.text(live, R.id.shoutcast_text).contains("Listeners: 7 (5 unique)"));
        // The screen is recreated while track info is still being fetched; the dialog that finally
        // shows must belong to row 0's track.
        User.restoredWhileGettingTrackInfo(Audio60993.class, screen.playlist.getItem(0));
        assertEquals("Low Chime", User.dialogText(R.id.title_text));
    }

    @Test
    public void setsTonesAndRefusesWhatItCannotSet() throws Exception {
        open();
        // Rows 0, 1 and 3 can become tones. The live stream in row 4 and the unmounted storage
        // each end in a refusal toast, yet the context-menu call still returns true.
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
        assertTrue(User.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound));
        assertTrue(User.contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }

        assertTrue(User.contextMenu(screen, 4, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // With no phone radio the ringtone choice is not taken, so the context-menu call returns
        // false.
        shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void sharesFromTheBarAndTheContextMenu() throws Exception {
        open();
        // The bar's share uses the first track, whose text carries no URL, while sharing row 3
        // appends its HTTP URL.
        User.menu(screen, R.id.share);
        assertEquals("Listening to Low Chime", User.sharedText(screen));
        assertTrue(User.contextMenu(screen, 3, R.string.audio_context_menu_share));
        assertEquals("Listening to Station Bell " + STATION + "bell.wav", User.sharedText(screen));
    }

    @Test
    public void upAboutAndGoToCurrentTrack() throws Exception {
        open();
        // Nothing has been played yet, so going to the current track shows a toast instead of
        // moving the list.
        User.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        User.menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshExpandsAndSavesAndALaterStartLoadsWhileFresh() throws Exception {
        open();
        File saved = screen.getFileStreamPath("Audio60993_playlist.json");
        // The first open has already written the playlist file that later opens read and age.
        assertTrue(saved.exists());
        // The refresh goes through the window's options panel. One idle lets the spinner appear,
        // and running all pending work must then remove it.
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        Start.idle();
        assertTrue(hasSpinner(screen.getWindow().getDecorView()));
        Start.run();
        assertFalse(hasSpinner(screen.getWindow().getDecorView()));

        // Broadcasts are cleared so expanded() only sees what the following opens send; the second
        // open finds a fresh saved file and must not expand.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        open();
        assertFalse(expanded());
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The saved timestamp is moved back 25 hours (25 × 3600000 = 90,000,000 ms). The third
        // open treats the file as stale and expands again, and because the second open sent
        // nothing, this true comes from the third.
        java.nio.file.Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L).toString().getBytes("UTF-8"));
        open();
        assertTrue(expanded());

        File m3u = new File("stubs/stations/audio60993/evening.m3u");
        File away = new File("stubs/stations/audio60993/evening.m3u.away");
        // With the stub playlist moved away, a refresh must still show and then clear its spinner;
        // the finally block puts the file back for later tests, paths being relative to the
        // working directory.
        assertTrue(m3u.renameTo(away));
        try {
            screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
            Start.idle();
            assertTrue(hasSpinner(screen.getWindow().getDecorView()));
            Start.run();
            assertFalse(hasSpinner(screen.getWindow().getDecorView()));
        } finally {
            away.renameTo(m3u);
        }
    }


    /**
     * Scans every broadcast recorded since the last clear; matching only the action's suffix
     * leaves out the package prefix.
     */
    private static boolean expanded() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().endsWith("Audio60993.PlaylistManager.broadcast.PLAYLIST_EXPANDED")) {
                return true;
            }
        }
        return false;
    }
}
