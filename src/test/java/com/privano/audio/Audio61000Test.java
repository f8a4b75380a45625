/*
 * Runs the Audio61000 screen through Robolectric as a user would: its launcher entry and six-row
 * list, playback and controls, shuffle and repeat kept across a relaunch, track info with its
 * restore cases, sound settings, sharing, the menu, and the saved playlist. Each test gets a fresh
 * screen from open, after the local test stations are started. Start.run follows any step whose
 * work is handed on, so the screen has settled before assertions. The class runs with a 900dp-tall
 * screen set by its qualifier. The broadcast helper checks the playlist manager's announcements by
 * their full action name.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    /**
     * Base URL of this screen's tracks on the local stations; the HTTP row's metadata key and its
     * shared text are built from it.
     */
    private static final String STATION = "http://127.0.0.1:" + Stations.PORT + "/audio61000/";
    private Audio61000 screen;

    @Before
    public void open() throws Exception {
        Stations.start();
        screen = Start.launch(Audio61000.class);
        Start.run();
    }

    /**
     * True only when the view is VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        Launcher launcher = Start.launch(Launcher.class);
        int entry = Arrays.asList(Launcher.SCREENS).indexOf(Audio61000.class);
        // The launcher's row at this screen's index in Launcher.SCREENS carries the screen's
        // title, and clicking it asks for this screen.
        assertEquals("Midday Chimes", launcher.getListView().getItemAtPosition(entry));
        launcher.getListView().performItemClick(null, entry, entry);
        assertEquals(Audio61000.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        ListView list = screen.getListView();
        assertEquals(6, list.getCount());
        // getChildAt reads the laid-out row view, so this checks the title as drawn, while the
        // later checks read the adapter's items.
        assertEquals("Low Chime", User.text(list.getChildAt(0), R.id.title_text));
        assertEquals("The station's live stream", ((AudioItem) list.getItemAtPosition(3)).getDescription());
        assertEquals("Station Extra Two", ((AudioItem) list.getItemAtPosition(5)).getTitle());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() {
        // The service running behind the screen; the button checks are made against its state.
        AudioService player = Start.service(AudioService.class);
        User.tapRow(screen, 1);
        assertEquals("High Chime", User.text(screen.getWindow().getDecorView(), R.id.track_title));
        // Playing must show pause and hide play at the same time.
        assertTrue(player.isPlaying() && shown(R.id.pause) && !shown(R.id.play));
        // The total-time label shows the track's length as minutes and seconds.
        assertEquals("0:01", User.text(screen.getWindow().getDecorView(), R.id.time_total));

        User.click(screen, R.id.pause);
        assertTrue(player.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        User.click(screen, R.id.play);
        assertTrue(player.isPlaying() && shown(R.id.pause));
        // Next and prev step one row each way from row 1: High Chime, then Evening Track in row 2,
        // then back.
        User.click(screen, R.id.next);
        assertEquals("Evening Track", User.text(screen.getWindow().getDecorView(), R.id.track_title));
        User.click(screen, R.id.prev);
        assertEquals("High Chime", User.text(screen.getWindow().getDecorView(), R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would; Start.run lets the seek reach the player before
        // its position is read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        Start.run();
        assertEquals(600, player.getPosition());

        User.menu(screen, R.id.stop);
        // After stop, the play button is shown again.
        assertTrue(player.isStopped() && shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        // Repeat goes from off to repeating one song on the first tap, and the menu then picks
        // repeating all.
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, User.icon(screen, R.id.indicator_repeat));
        User.menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));

        // A relaunched screen must read both modes back and show their icons before any tap.
        screen = Start.launch(Audio61000.class);
        Start.run();
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        // Turning shuffle off from the menu changes only the shuffle icon.
        User.menu(screen, R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, User.icon(screen, R.id.indicator_shuffle));
    }

    @Test
    public void showsTrackInfoAndTheErrorToast() throws Exception {
        View info = User.trackInfo(screen, 0);
        assertEquals("Low Chime", User.text(info, R.id.title_text));
        assertEquals("A bundled chime at 392 Hz", User.text(info, R.id.description_text));
        ShadowMediaMetadataRetriever.addMetadata(STATION + "evening.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // The artist registered above for the evening URL is what the info for row 2 reports,
        // joined here with the title.
        User.trackInfo(screen, 2);
        assertEquals("Evening Track The Band", screen.trackInfoTitle + " " + screen.trackInfoArtist);
        User.trackInfo(screen, 3);
        // For the live row, the title holds the stream's name first and the current song last.
        assertTrue(screen.trackInfoTitle.startsWith("Evening Live") && screen.trackInfoTitle.endsWith("Evening Song"));
        assertTrue(screen.trackInfoShoutcast.contains("96"));

        // The system brings the screen back with its "getting track info" dialog but without the track.
        User.restoredWhileGettingTrackInfo(Audio61000.class, null);
        // Compared with the string resource, so the check follows any change to its wording.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // With a bundled track, while the playlist it is read from is still loading: its title is shown.
        User.restoredWhileGettingTrackInfo(Audio61000.class, screen.playlist.getItem(0));
        assertEquals("Low Chime", User.dialogText(R.id.title_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesTheRest() {
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
        assertTrue(User.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound));
        assertTrue(User.contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        assertTrue(User.contextMenu(screen, 3, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheBarAndTheContextMenu() {
        User.menu(screen, R.id.share);
        assertEquals("Listening to Low Chime", User.sharedText(screen));
        assertTrue(User.contextMenu(screen, 2, R.string.audio_context_menu_share));
        assertEquals("Listening to Evening Track " + STATION + "evening.wav", User.sharedText(screen));
    }

    @Test
    public void upAboutAndGoToCurrentTrack() {
        User.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        User.menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshesLoadsAndSavesItsPlaylist() {
        // Opening the screen writes its playlist as JSON to the app's private files, and the
        // manager's read status says it was saved.
        File saved = screen.getFileStreamPath("Audio61000_playlist.json");
        assertTrue(saved.isFile());
        assertEquals(CacheError.SAVED, Audio61000_PlaylistManager.readStatus(screen));

        // Clearing earlier broadcasts makes the next check prove that this relaunch sent its own
        // loaded broadcast.
        shadowOf(screen.getApplication()).clearBroadcastIntents();
        screen = Start.launch(Audio61000.class);
        Start.run();
        assertEquals(6, screen.getListView().getCount());
        assertTrue(broadcast("PLAYLIST_LOADED"));

        shadowOf(screen.getApplication()).clearBroadcastIntents();
        // A refresh announces the playlist as expanded and keeps the same six rows.
        User.menu(screen, R.id.refresh);
        assertTrue(broadcast("PLAYLIST_EXPANDED"));
        assertEquals(6, screen.getListView().getCount());
    }

    /**
     * Matches the full action string, so a name must be given exactly as the manager ends its
     * actions.
     */
    private boolean broadcast(String name) {
        return shadowOf(screen.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast." + name));
    }
}
