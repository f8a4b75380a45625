/*
 * Opens the screen the way the launcher does and checks its six-row list, transport controls,
 * modes, track info, tones, sharing, navigation and playlist cache. The @Before method clicks the
 * launcher entry, builds the screen from the intent it recorded and keeps the ActivityController,
 * so a test can destroy the screen and call open() again to stand in for a restart. checked()
 * builds the options menu by hand so the menu's checked state can be read next to the indicator
 * icons. Expected texts are mostly read from string resources, so they follow the resources rather
 * than fixed English.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio60997 as a user runs it: opened from the launcher, its list, controls, menus and context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio60997Test {
    /**
     * Built from the stub station's port; metadata keys and shared text must use this exact
     * prefix.
     */
    private static final String STATION = "http://127.0.0.1:" + Stations.PORT + "/audio60997/";
    private Launcher launcher;
    /**
     * Kept so a test can pause, stop and destroy the screen before opening it again.
     */
    private ActivityController<Audio60997> controller;
    private Audio60997 screen;

    /** Opens the screen from the launcher and waits for its expanded playlist. */
    @Before
    public void open() throws Exception {
        Stations.start();
        launcher = Start.launch(Launcher.class);
        // The entry's position is its index in Launcher.SCREENS, which relies on the launcher
        // listing screens in that order; the first test checks the title at that position.
        int entry = Arrays.asList(Launcher.SCREENS).indexOf(Audio60997.class);
        launcher.getListView().performItemClick(null, entry, entry);
        // Building from the recorded intent gives the screen whatever extras the launcher sent;
        // setup() takes it through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audio60997.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // The list counts as ready only once the adapter exists and holds all six rows.
        assertTrue(Start.until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 6));
    }

    /** Whether an options menu item shows checked once the menu is built and prepared. */
    private boolean checked(int id) {
        // A new menu on each call keeps no state between checks. It must be created and then
        // prepared, because preparing is what sets the checked state, and an id not in the menu
        // makes findItem return null.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isChecked();
    }

    private AudioService service() {
        return Start.service(AudioService.class);
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        assertEquals("Evening Bells", launcher.getListView().getItemAtPosition(Arrays.asList(Launcher.SCREENS).indexOf(Audio60997.class)));
        assertEquals("Evening Bells", screen.getTitle().toString());
        String[] titles = {"Low Bell", "High Bell", "Vespers", "Bell Tower Live", "Chime A", "Chime B"};
        for (int i = 0; i < titles.length; i++) {
            // Rows are built straight from the adapter with no view to reuse, so the check does
            // not depend on which list children are laid out.
            View row = screen.getListAdapter().getView(i, null, screen.getListView());
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        User.tapRow(screen, 1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("High Bell", User.text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(seekBar.isEnabled());
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        User.click(screen, R.id.pause);
        assertEquals(PlayerState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time blinks: after 500 ms it is hidden, and it shows again
        // once playback resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        User.click(screen, R.id.play);
        assertEquals(PlayerState.Playing, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        User.click(screen, R.id.next);
        assertEquals("Vespers", User.text(screen.getWindow().getDecorView(), R.id.track_title));
        User.click(screen, R.id.prev);
        assertEquals("High Bell", User.text(screen.getWindow().getDecorView(), R.id.track_title));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Start.run();
        // Playback goes on while pending work runs, so the position is at least 500 rather than
        // exactly 500.
        assertTrue(service().getPosition() >= 500);
        User.menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Two 500 ms steps cover both phases of a blink, and the time must stay visible in each.
        for (int blink = 0; blink < 2; blink++) { // stopped, the time doesn't blink
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        }
        // After stop, the track title is cleared.
        assertEquals("", User.text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, User.icon(screen, R.id.indicator_repeat));
        User.menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));

        // The screen is destroyed and its pending work run before open() goes through the launcher
        // again, so the icons and checked menu items must come from saved state.
        controller.pause().stop().destroy();
        Start.run();
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void trackInfoOfABundledAnHttpAndALiveTrack() throws Exception {
        // All three keys are registered under row 2's URL; the genre is registered but never
        // checked.
        ShadowMediaMetadataRetriever.addMetadata(STATION + "vespers.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tower");
        ShadowMediaMetadataRetriever.addMetadata(STATION + "vespers.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(STATION + "vespers.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Choral");
        assertEquals("Low Bell", User.text(User.trackInfo(screen, 0), R.id.title_text));
        View info = User.trackInfo(screen, 2);
        assertEquals("The Tower", User.text(info, R.id.artist_text));
        assertEquals("1999", User.text(info, R.id.year_text));
        assertTrue(User.text(User.trackInfo(screen, 3), R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
        // The live track's dialog title holds the stream name, a blank line, then the second line
        // of text.
        assertEquals("Bell Tower Live\n\nNight Hymn", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        User.restoredWhileGettingTrackInfo(Audio60997.class, screen.playlist.getItem(0));
        assertEquals("Low Bell", User.dialogText(R.id.title_text));
    }

    @Test
    public void setsTonesAndRefusesWhatItCannot() {
        TelephonyManager phone = screen.getSystemService(TelephonyManager.class);
        // Without a phone radio the ringtone item is not taken; with GSM the same row succeeds.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
        assertTrue(User.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound));
        assertTrue(User.contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        // The live stream in row 3 is refused with the alarm wording filled into the shared
        // refusal string.
        assertTrue(User.contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, even a bundled track is refused, this time with the notification
        // wording.
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheBarAndFromTheContextMenu() {
        User.menu(screen, R.id.share);
        assertEquals("Listening to Low Bell", User.sharedText(screen));
        // Row 2 is an HTTP track, so its shared text ends with its URL.
        assertTrue(User.contextMenu(screen, 2, R.string.audio_context_menu_share));
        assertEquals("Listening to Vespers " + STATION + "vespers.wav", User.sharedText(screen));
    }

    @Test
    public void upAboutAndGoToCurrentTrack() {
        User.menu(screen, R.id.goto_current_track);
        // With nothing played, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        User.menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWhichTheNextStartLoads() throws Exception {
        assertTrue(screen.getFileStreamPath("Audio60997_playlist.json").isFile());
        User.menu(screen, R.id.refresh);
        // The refresh from the menu must end with the playlist saved and the list still holding
        // six rows.
        assertEquals(CacheError.SAVED, Audio60997_PlaylistManager.readStatus(screen));
        assertEquals(6, screen.getListAdapter().getCount());
        // After a restart the saved file is fresh, so the next open sends the loaded broadcast;
        // the action is compared in full, package prefix included.
        controller.pause().stop().destroy();
        Start.run();
        open();
        String loaded = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_LOADED";
        assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().stream().anyMatch(b -> loaded.equals(b.getAction())));
    }
}
