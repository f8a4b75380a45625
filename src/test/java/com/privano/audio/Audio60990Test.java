package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio60990Test {
    private Audio60990 screen;
    private AudioService service;

    @Before
    public void openFromLauncher() throws Exception {
        Stations.start();
        Launcher launcher = Start.launch(Launcher.class);
        launcher.getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio60990.class.getName(), intent.getComponent().getClassName());
        screen = Start.launch(Audio60990.class);
        service = Start.service(AudioService.class);
        Start.run();
    }

    private void tapRow(int position) {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        Start.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Start.run();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.DURATION_MILLIS + 10));
        Start.run();
    }

    @Test
    public void listsTheTracksOfItsArrays() {
        ListView list = screen.getListView();
        assertEquals(5, list.getCount());
        assertEquals("Tone A", ((AudioItem) list.getItemAtPosition(0)).getTitle());
        assertEquals("Station Live", ((AudioItem) list.getItemAtPosition(4)).getTitle());
    }

    @Test
    public void tappingATrackPlaysIt() {
        tapRow(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(Start.DURATION_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void transportButtonsActOnTheService() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Start.run();
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void withTheServiceOnAnotherPlaylistPrevAndNextMoveOnlyTheCursor() {
        Playlist other = new Playlist("elsewhere", "", new ArrayList<AudioItem>());
        service.setPlaylist(other);
        screen.playlist.setCurrentIndex(2);
        click(R.id.next);
        assertEquals(3, screen.playlist.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void movingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Start.run();
        assertEquals(600, service.getPosition());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndSurviveARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        Audio60990 restarted = Robolectric.buildActivity(Audio60990.class).setup().get();
        assertEquals(PlayOrder.SHUFFLE, restarted.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, restarted.playlist.getRepeatMode());
        shadowOf(restarted).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, restarted.getShuffleMode());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        tapRow(4);
        finishTrack();
        assertEquals(PlayerState.Stopped, service.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tapRow(2);
        finishTrack();
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tapRow(4);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(PlayerState.Playing, service.getState());
    }

    @Test
    public void shufflePlaysEachTrackOnce() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        tapRow(0);
        Set<Integer> played = new HashSet<Integer>();
        List<Integer> order = new ArrayList<Integer>();
        while (service.getState() == PlayerState.Playing && order.size() < 10) {
            int index = service.getPlaylist().getCurrentIndex();
            order.add(index);
            played.add(index);
            finishTrack();
        }
        assertEquals(5, order.size());
        assertEquals(5, played.size());
        assertEquals(PlayerState.Stopped, service.getState());
    }
}
