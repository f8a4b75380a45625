/*
 * Runs the screen's user-facing jobs under Robolectric with native graphics, each test starting
 * from the four-row list that the @Before method opens. Playback is checked through the
 * AudioService found after a row is tapped, and menus and dialogs through the User helpers and the
 * latest toast or dialog. The restart test finishes the screen and calls open() again, so the
 * modes it sets must be kept across instances, and the toast from the next tap shows what was
 * kept.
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio60995 screen, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio60995Test {
    private Audio60995 screen;

    @Before
    public void open() throws Exception {
        Stations.start();
        screen = Start.launch(Audio60995.class);
        // Running every pending task fills the list before a test starts; unlike open() in
        // Audio60993Test, nothing here waits on a row count.
        Start.run();
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        Launcher launcher = Start.launch(Launcher.class);
        ListView entries = launcher.getListView();
        int position = 0;
        // The title is matched against the string resource, and the scan has no bound if no entry
        // matches.
        while (!screen.getString(R.string.Audio60995_title).equals(entries.getItemAtPosition(position))) {
            position++;
        }
        // A null view is enough, since only the launcher's recorded intent is checked; the list
        // checked below belongs to the screen opened in @Before.
        entries.performItemClick(null, position, position);
        assertEquals(Audio60995.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        ListView list = screen.getListView();
        assertEquals(4, list.getCount());
        assertEquals("Low Chime", User.text(list.getChildAt(0), R.id.title_text));
        assertEquals("The station's live stream", User.text(list.getChildAt(3), R.id.description_text));
    }

    @Test
    public void playsTheTappedTrackWithTheTransportButtonsAndSeekBar() {
        // Row 1 is High Chime; next reaches Station Track and prev returns to High Chime.
        User.tapRow(screen, 1);
        AudioService service = Start.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("High Chime", User.text(screen.getWindow().getDecorView(), R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the track duration in milliseconds.
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        User.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        User.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        User.click(screen, R.id.next);
        assertEquals("Station Track", service.getNowPlayingText());
        User.click(screen, R.id.prev);
        assertEquals("High Chime", service.getNowPlayingText());
        // Firing the listener as a user drag to 500 and running pending work must move both the
        // bar and the service to 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Start.run();
        assertEquals(500, seekBar.getProgress());
        assertEquals(500, service.getPosition());
        User.menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        // After stop, the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossARestart() throws Exception {
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        // The menu and the box change the same setting: the menu turns shuffle off and back on
        // before repeat is set to all.
        User.menu(screen, R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, User.icon(screen, R.id.indicator_shuffle));
        User.menu(screen, R.id.shuffle_mode_on);
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, User.icon(screen, R.id.indicator_repeat));
        User.menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));

        screen.finish();
        open();
        // After the restart, a tap moves on from the kept state. Shuffle was on, so the tap turns
        // it off, and repeat was all tracks, so the tap turns repeat off.
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoForBundledHttpAndLiveTracks() throws Exception {
        // This artist is keyed to row 2's URL, which is what the retriever must be asked for.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        assertEquals("Low Chime", User.text(User.trackInfo(screen, 0), R.id.title_text));
        assertEquals("A bundled chime at 392 Hz", User.text(User.trackInfo(screen, 0), R.id.description_text));
        assertEquals("The Band", User.text(User.trackInfo(screen, 2), R.id.artist_text));
        assertTrue(User.text(User.trackInfo(screen, 3), R.id.shoutcast_text).startsWith("Status: online"));
        // Once each info lookup has returned, the screen no longer reports track info as showing.
        assertFalse(screen.showingTrackInfo);

        // The progress dialog shown with no track chosen ends in the error toast.
        screen.showDialog(3);
        // Running pending work lets the dialog's fetch finish with no track chosen.
        Start.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesWhatItCannotSet() {
        // Rows 0 to 2 can be set as tones, while the live stream in row 3 is refused with a toast
        // naming the sound type.
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
        assertTrue(User.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound));
        assertTrue(User.contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        assertTrue(User.contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, a bundled track is refused too and the toast names the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Without a phone radio the ringtone item is not taken, so the call returns false.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void sharesFromTheBarAndTheContextMenu() {
        User.menu(screen, R.id.share);
        assertEquals("Listening to Low Chime", User.sharedText(screen));
        // Row 1 is a bundled track, so its shared text has no URL.
        assertTrue(User.contextMenu(screen, 1, R.string.audio_context_menu_share));
        assertEquals("Listening to High Chime", User.sharedText(screen));
    }

    @Test
    public void goesToCurrentTrackAboutAndUp() {
        // With nothing played, going to the current track only shows a toast.
        User.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        User.menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
