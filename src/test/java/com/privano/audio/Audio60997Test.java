package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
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
    private static final String STATION = "http://127.0.0.1:" + Stations.PORT + "/audio60997/";
    private Launcher launcher;
    private ActivityController<Audio60997> controller;
    private Audio60997 screen;

    /** Opens the screen from the launcher and waits for its expanded playlist. */
    @Before
    public void open() throws Exception {
        Stations.start();
        launcher = Start.launch(Launcher.class);
        int entry = Arrays.asList(Launcher.SCREENS).indexOf(Audio60997.class);
        launcher.getListView().performItemClick(null, entry, entry);
        controller = Robolectric.buildActivity(Audio60997.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        assertTrue(Start.until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 6));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Start.run();
    }

    /** Selects an options menu item as the menu key and the bar do: through the window's options panel. */
    private void select(int id) {
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        Start.run();
    }

    /** Whether an options menu item shows checked once the menu is built and prepared. */
    private boolean checked(int id) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isChecked();
    }

    /** Long-presses a row and taps the context menu entry with that title; false when it isn't offered. */
    private boolean contextItem(int row, int title) {
        ListView list = screen.getListView();
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
                Start.run();
                return true;
            }
        }
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    private int shownDrawable(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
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
            View row = screen.getListAdapter().getView(i, null, screen.getListView());
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        screen.getListView().performItemClick(null, 1, 1);
        Start.run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("High Bell", text(R.id.track_title));
        assertTrue(seekBar.isEnabled());
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Vespers", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High Bell", text(R.id.track_title));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Start.run();
        assertTrue(service().getPosition() >= 500);
        select(R.id.stop);
        assertEquals(PlayerState.Stopped, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shownDrawable(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, shownDrawable(R.id.indicator_repeat));
        select(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, shownDrawable(R.id.indicator_repeat));

        controller.pause().stop().destroy();
        Start.run();
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, shownDrawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, shownDrawable(R.id.indicator_repeat));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    /** Opens the track info of a row and gives the text of a field of the dialog. */
    private String info(int row, int field) throws Exception {
        assertTrue(contextItem(row, R.string.audio_context_menu_track_info));
        assertTrue(Start.until(() -> screen.showingTrackInfo));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(field)).getText().toString();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run();
        // Android prepares a managed dialog on every show; Robolectric only when it creates one.
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void trackInfoOfABundledAnHttpAndALiveTrack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(STATION + "vespers.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tower");
        assertEquals("Low Bell", info(0, R.id.title_text));
        assertEquals("The Tower", info(2, R.id.artist_text));
        assertTrue(info(3, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
        assertEquals("Bell Tower Live\n\nNight Hymn", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsTonesAndRefusesWhatItCannot() {
        TelephonyManager phone = screen.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextItem(0, R.string.audio_context_menu_ringtone));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(contextItem(0, R.string.audio_context_menu_ringtone));
        assertTrue(contextItem(1, R.string.audio_context_menu_notification_sound));
        assertTrue(contextItem(2, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        assertTrue(contextItem(3, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(contextItem(0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesFromTheBarAndFromTheContextMenu() {
        select(R.id.share);
        assertEquals("Listening to Low Bell", sharedText());
        assertTrue(contextItem(2, R.string.audio_context_menu_share));
        assertEquals("Listening to Vespers " + STATION + "vespers.wav", sharedText());
    }

    @Test
    public void upAboutAndGoToCurrentTrack() {
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        select(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWhichTheNextStartLoads() throws Exception {
        assertTrue(screen.getFileStreamPath("Audio60997_playlist.json").isFile());
        select(R.id.refresh);
        assertEquals(CacheError.SAVED, Audio60997_PlaylistManager.readStatus(screen));
        assertEquals(6, screen.getListAdapter().getCount());
        controller.pause().stop().destroy();
        Start.run();
        open();
        String loaded = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_LOADED";
        assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().stream().anyMatch(b -> loaded.equals(b.getAction())));
    }
}
