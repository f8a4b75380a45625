/*
 * Drives each screen's PlaylistManager IntentService by reflection, one class per name in SCREENS,
 * and checks the broadcasts it sends. The first test queues a CANCEL while an EXPAND is pending
 * and expects exactly one ERROR broadcast, with status CANCELLED_EXPANDING. The second writes a
 * file that is not a playlist under the screen's name and sends LOAD for it. It expects
 * PLAYLIST_NOT_LOADED with ERROR_LOADING and the static loading-or-expanding flag cleared. Actions
 * and broadcasts use a prefix that includes the screen, while extra keys share one prefix for all
 * screens.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** What every screen's playlist manager answers to the requests that the system hands it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each name gives both the class com.privano.audio.<name>_PlaylistManager and that screen's
     * action prefix. A name added here is covered by both tests.
     */
    private static final String[] SCREENS = {"Audio60990", "Audio60992", "Audio60993", "Audio60994", "Audio60995",
            "Audio60997", "Audio60998", "Audio61000", "Audio61001"};
    /**
     * Extra keys carry no screen name, unlike the action and broadcast names built from prefix
     * below.
     */
    private static final String EXTRA = "com.privano.ruquiabsawt.PlaylistManager.extra.";

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            // asSubclass throws ClassCastException if the class found is not an IntentService, so
            // a wrongly named screen fails here.
            Class<? extends IntentService> type = Class.forName("com.privano.audio." + screen + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            // Invoked with a null receiver, so setCurrentPlaylist must be static. It gives the
            // manager an empty playlist named after the screen before the EXPAND runs.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                    .invoke(null, new Playlist(screen, screen, new ArrayList<AudioItem>()));
            String prefix = "com.privano.ruquiabsawt." + screen + ".PlaylistManager.";
            // create() only creates the service; the EXPAND intent is not handled until
            // handleIntent below.
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(type, new Intent(prefix + "action.EXPAND")).create();
            // Drops broadcasts sent so far, so that only those caused by the cancel and the expand
            // are counted.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

            // The CANCEL arrives through onStartCommand with start id 1, as a new start would,
            // before the pending EXPAND is handled.
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            // Runs onHandleIntent with the EXPAND intent given to buildIntentService.
            manager.handleIntent();

            List<String> errors = new ArrayList<>();
            for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (broadcast.getAction().equals(prefix + "broadcast.ERROR")) {
                    errors.add(broadcast.getStringExtra(EXTRA + "STATUS"));
                }
            }
            // A one-element list means exactly one error report: none, two, or a different status
            // all fail, with the screen name as the message.
            assertEquals(screen, List.of(CacheError.CANCELLED_EXPANDING.name()), errors);
        }
    }

    @Test
    public void aSavedFileThatHoldsNoPlaylistEndsTheLoadAsAnError() throws Exception {
        for (String screen : SCREENS) {
            Class<? extends IntentService> type = Class.forName("com.privano.audio." + screen + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name in the app's
            // files directory.
            try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(screen, 0)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            String prefix = "com.privano.ruquiabsawt." + screen + ".PlaylistManager.";
            Robolectric.buildIntentService(type, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen))
                    .create().handleIntent();

            // findFirst().get() throws NoSuchElementException when no PLAYLIST_NOT_LOADED was
            // broadcast, which fails the test for this screen.
            Intent notLoaded = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(broadcast -> broadcast.getAction().equals(prefix + "broadcast.PLAYLIST_NOT_LOADED"))
                    .findFirst().get();
            assertEquals(screen, CacheError.ERROR_LOADING.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
            // After the failed load the static flag must be cleared, or the screen would keep
            // waiting on a load that has ended.
            assertFalse(screen, (Boolean) type.getDeclaredMethod("isLoadingOrExpanding", ContextWrapper.class)
                    .invoke(null, RuntimeEnvironment.getApplication()));
        }
    }
}
