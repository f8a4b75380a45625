package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** What every screen's playlist manager answers, as the system hands it a cancel and then an expand. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String screen : new String[] {"Audio60990", "Audio60992", "Audio60993", "Audio60994", "Audio60995",
                "Audio60997", "Audio60998", "Audio61000", "Audio61001"}) {
            Class<? extends IntentService> type = Class.forName("com.privano.audio." + screen + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                    .invoke(null, new Playlist(screen, screen, new ArrayList<AudioItem>()));
            String prefix = "com.privano.ruquiabsawt." + screen + ".PlaylistManager.";
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(type, new Intent(prefix + "action.EXPAND")).create();
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            manager.handleIntent();

            List<String> errors = new ArrayList<>();
            for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (broadcast.getAction().equals(prefix + "broadcast.ERROR")) {
                    errors.add(broadcast.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS"));
                }
            }
            assertEquals(screen, List.of(CacheError.CANCELLED_EXPANDING.name()), errors);
        }
    }
}
