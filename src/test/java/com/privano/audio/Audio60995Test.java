package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
        Start.run();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        Start.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Start.run();
    }

    /** Long-presses a row and picks the context menu entry with that title; false when it is not offered. */
    private boolean context(int row, int title) {
        ListView list = screen.getListView();
        list.showContextMenuForChild(list.getChildAt(row));
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(title).equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(entries, i, i);
                Start.run();
                return true;
            }
        }
        return false;
    }

    /** Opens a row's track info and reads one of its texts. */
    private String trackInfo(int row, int id) throws InterruptedException {
        assertTrue(context(row, R.string.audio_context_menu_track_info));
        assertTrue(Start.until(() -> screen.showingTrackInfo));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = text(info.getWindow().getDecorView(), id);
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run();
        // Robolectric prepares a managed dialog only when it creates it; a phone prepares it on every show.
        screen.removeDialog(2);
        return text;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        Launcher launcher = Start.launch(Launcher.class);
        ListView entries = launcher.getListView();
        int position = 0;
        while (!screen.getString(R.string.Audio60995_title).equals(entries.getItemAtPosition(position))) {
            position++;
        }
        entries.performItemClick(null, position, position);
        assertEquals(Audio60995.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        ListView list = screen.getListView();
        assertEquals(4, list.getCount());
        assertEquals("Low Chime", text(list.getChildAt(0), R.id.title_text));
        assertEquals("The station's live stream", text(list.getChildAt(3), R.id.description_text));
    }

    @Test
    public void playsTheTappedTrackWithTheTransportButtonsAndSeekBar() {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        Start.run();
        AudioService service = Start.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("High Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        tap(R.id.next);
        assertEquals("Station Track", service.getNowPlayingText());
        tap(R.id.prev);
        assertEquals("High Chime", service.getNowPlayingText());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Start.run();
        assertEquals(500, seekBar.getProgress());
        assertEquals(500, service.getPosition());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossARestart() throws Exception {
        tap(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shown(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, shown(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_on);
        tap(R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, shown(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, shown(R.id.indicator_repeat));

        screen.finish();
        open();
        tap(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoForBundledHttpAndLiveTracks() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        assertEquals("Low Chime", trackInfo(0, R.id.title_text));
        assertEquals("A bundled chime at 392 Hz", trackInfo(0, R.id.description_text));
        assertEquals("The Band", trackInfo(2, R.id.artist_text));
        assertTrue(trackInfo(3, R.id.shoutcast_text).startsWith("Status: online"));
        assertFalse(screen.showingTrackInfo);

        // The progress dialog shown with no track chosen ends in the error toast.
        screen.showDialog(3);
        Start.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesWhatItCannotSet() {
        assertTrue(context(0, R.string.audio_context_menu_ringtone));
        assertTrue(context(1, R.string.audio_context_menu_notification_sound));
        assertTrue(context(2, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        assertTrue(context(3, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(context(0, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(context(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void sharesFromTheBarAndTheContextMenu() {
        menu(R.id.share);
        assertEquals("Listening to Low Chime", sharedText());
        assertTrue(context(1, R.string.audio_context_menu_share));
        assertEquals("Listening to High Chime", sharedText());
    }

    @Test
    public void goesToCurrentTrackAboutAndUp() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        menu(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
