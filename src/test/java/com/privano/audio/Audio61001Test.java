/*
 * Runs the Audio61001 screen through Robolectric as a user would: its launcher entry, its five-row
 * list and first-start playback, the player controls, and shuffle and repeat kept across a
 * relaunch. It also covers track info for bundled, HTTP and live rows, sound settings, sharing and
 * the menu. openScreen mounts external storage and launches a fresh screen before each test. Track
 * info arrives in a dialog after work that Start.until waits on, and infoTitle reads the title
 * from the latest dialog.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio61001 screen's jobs, run as a user runs them: taps, the options menu and the context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio61001Test {
    private Audio61001 screen;

    @Before
    public void openScreen() {
        // Storage is set mounted before every launch, because one test removes it to check the
        // refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Start.launch(Audio61001.class);
        Start.run();
    }

    /**
     * Both halves are needed: pause showing while play is GONE, not merely INVISIBLE.
     */
    private boolean showsPause() {
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    /**
     * Answers empty text instead of failing while no info dialog with a title view is showing yet,
     * so the Start.until callers simply see no match and keep waiting.
     */
    private String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                ? User.text(dialog.getWindow().getDecorView(), R.id.title_text) : "";
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        Launcher launcher = Start.launch(Launcher.class);
        ListView entries = launcher.getListView();
        int position = Arrays.asList(Launcher.SCREENS).indexOf(Audio61001.class);
        assertEquals("Night Tones", entries.getItemAtPosition(position));
        entries.performItemClick(null, position, position);
        assertEquals(Audio61001.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        ListView tracks = screen.getListView();
        // populateItems makes the list build its row views, which getChildAt(4) needs in order to
        // read the live row's texts.
        shadowOf(tracks).populateItems();
        assertEquals(5, tracks.getCount());
        assertEquals("Night Radio", User.text(tracks.getChildAt(4), R.id.title_text));
        assertEquals("The station's live night stream", User.text(tracks.getChildAt(4), R.id.description_text));
        // A first start plays the first track.
        assertEquals("Low Tone", User.text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheControlsDriveThePlayer() {
        AudioService player = Start.service(AudioService.class);
        View decor = screen.getWindow().getDecorView();
        User.tapRow(screen, 1);
        assertEquals("Middle Tone", User.text(decor, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length Start reports, in milliseconds.
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertTrue(showsPause());

        // Pausing must both change the player's state and swap the buttons back.
        User.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertFalse(showsPause());
        User.click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(showsPause());
        // Next from Middle Tone in row 1 gives High Tone; prev returns to Middle Tone.
        User.click(screen, R.id.next);
        assertEquals("High Tone", User.text(decor, R.id.track_title));
        User.click(screen, R.id.prev);
        assertEquals("Middle Tone", User.text(decor, R.id.track_title));

        // A drag to 500 reported as coming from the user; the player may play on past it once
        // Start.run lets the seek through, so the check only requires at least 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Start.run();
        assertEquals(500, seekBar.getProgress());
        assertTrue(player.getPosition() >= 500);
        User.menu(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertFalse(showsPause());
        // Stop resets the elapsed-time label to zero.
        assertEquals("0:00", User.text(decor, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreShownAndKept() {
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, User.icon(screen, R.id.indicator_repeat));
        User.menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));

        // Finishing before the relaunch makes the new screen read shuffle and repeat back instead
        // of reusing the old one's state.
        screen.finish();
        screen = Start.launch(Audio61001.class);
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        User.menu(screen, R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, User.icon(screen, R.id.indicator_shuffle));
        // From repeating all, one more tap on the repeat box turns repeat off: the cycle runs off,
        // one song, all tracks, off.
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledAnHttpAndALiveTrack() throws Exception {
        User.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The assertion fails unless Start.until sees the dialog show the bundled track's title.
        assertTrue(Start.until(() -> infoTitle().equals("Low Tone")));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("A bundled tone at 330 Hz", User.text(info, R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Start.run after the positive button lets the dismissal finish, and the screen then no
        // longer counts the info as showing.
        Start.run();
        assertFalse(screen.showingTrackInfo);

        // The artist registered for the HTTP track's URL is what row 3's info shows.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        // Robolectric prepares a kept dialog only when it creates it, so each track gets a fresh screen.
        screen = Start.launch(Audio61001.class);
        User.contextMenu(screen, 3, R.string.audio_context_menu_track_info);
        assertTrue(Start.until(() -> infoTitle().equals("Night Track")));
        assertEquals("Night Band", User.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));

        Stations.start();
        screen = Start.launch(Audio61001.class);
        User.contextMenu(screen, 4, R.string.audio_context_menu_track_info);
        String nl = System.getProperty("line.separator");
        // The live row's title joins the station name and the stream's current title with a blank
        // line, using the platform line separator.
        assertTrue(Start.until(() -> infoTitle().equals("Night Radio" + nl + nl + "Night Shift, Calm")));
        assertTrue(User.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text).contains("96"));
    }

    @Test
    public void setsTonesAndRefusesWhatItCannotSet() {
        // Setting row 1 as the alarm sound fills in the default alarm URI.
        User.contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Row 4 is the live stream, which cannot become a notification sound.
        User.contextMenu(screen, 4, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // Without mounted storage, even the bundled row 0 is refused as a ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone choice is not taken at all, so contextMenu answers
        // false.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void sharesFromTheBarAndFromARow() {
        User.menu(screen, R.id.share);
        assertEquals("Listening to Low Tone", User.sharedText(screen));

        User.contextMenu(screen, 3, R.string.audio_context_menu_share);
        // Sharing the HTTP row adds its URL after the title.
        assertEquals("Listening to Night Track http://localhost:8765/track.wav", User.sharedText(screen));
    }

    @Test
    public void upAboutAndGoToCurrentTrack() {
        User.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        User.menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Up from the action bar opens the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
