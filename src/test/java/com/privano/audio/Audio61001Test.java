package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Start.launch(Audio61001.class);
        Start.run();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Start.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Start.run();
    }

    /** Long-presses a row and picks the entry (when offered); returns the entries offered. */
    private List<String> contextMenu(int row, String entry) {
        ListView list = screen.getListView();
        shadowOf(list).populateItems();
        list.getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItemAtPosition(i).toString());
        }
        int index = entries.indexOf(entry);
        if (index != -1) {
            items.performItemClick(null, index, index);
        }
        Start.run();
        return entries;
    }

    private boolean showsPause() {
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                ? text(dialog.getWindow().getDecorView(), R.id.title_text) : "";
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
        shadowOf(tracks).populateItems();
        assertEquals(5, tracks.getCount());
        assertEquals("Night Radio", text(tracks.getChildAt(4), R.id.title_text));
        assertEquals("The station's live night stream", text(tracks.getChildAt(4), R.id.description_text));
        // A first start plays the first track.
        assertEquals("Low Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheControlsDriveThePlayer() {
        AudioService player = Start.service(AudioService.class);
        View decor = screen.getWindow().getDecorView();
        screen.getListView().performItemClick(null, 1, 1);
        Start.run();
        assertEquals("Middle Tone", text(decor, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertTrue(showsPause());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertFalse(showsPause());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(showsPause());
        click(R.id.next);
        assertEquals("High Tone", text(decor, R.id.track_title));
        click(R.id.prev);
        assertEquals("Middle Tone", text(decor, R.id.track_title));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Start.run();
        assertEquals(500, seekBar.getProgress());
        assertTrue(player.getPosition() >= 500);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertFalse(showsPause());
        assertEquals("0:00", text(decor, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreShownAndKept() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));

        screen.finish();
        screen = Start.launch(Audio61001.class);
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledAnHttpAndALiveTrack() throws Exception {
        contextMenu(0, "Track info");
        assertTrue(Start.until(() -> infoTitle().equals("Low Tone")));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("A bundled tone at 330 Hz", text(info, R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run();
        assertFalse(screen.showingTrackInfo);

        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        // Robolectric prepares a kept dialog only when it creates it, so each track gets a fresh screen.
        screen = Start.launch(Audio61001.class);
        contextMenu(3, "Track info");
        assertTrue(Start.until(() -> infoTitle().equals("Night Track")));
        assertEquals("Night Band", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));

        Stations.start();
        screen = Start.launch(Audio61001.class);
        contextMenu(4, "Track info");
        String nl = System.getProperty("line.separator");
        assertTrue(Start.until(() -> infoTitle().equals("Night Radio" + nl + nl + "Night Shift, Calm")));
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text).contains("96"));
    }

    @Test
    public void setsTonesAndRefusesWhatItCannotSet() {
        contextMenu(1, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        contextMenu(4, "Set as notification sound");
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0, "").contains("Set as ringtone"));
    }

    @Test
    public void sharesFromTheBarAndFromARow() {
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Low Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(3, "Share");
        assertEquals("Listening to Night Track http://localhost:8765/track.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
