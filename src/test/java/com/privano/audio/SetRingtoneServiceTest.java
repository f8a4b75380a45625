/*
 * Starts SetRingtoneService with an audio item, its asset folder and a RingtoneManager type, as
 * the screens do. It lets Start.run create and run the service, then returns the action of the
 * last broadcast. It sets the ringtone, notification sound and alarm, expecting RINGTONE_SET and a
 * default URI for each type. It expects ERROR for a track the local server does not have.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Set as ringtone, notification sound and alarm, started as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and by the actions it broadcasts back.
     */
    private static final String SERVICE = "com.privano.ruquiabsawt.SetRingtoneService.";
    /**
     * A field initializer runs for each test instance, so it always holds the current test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private String setTone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio60990/playlist_461435_503402_60990");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // Under Robolectric this only records the start; Start.run then builds the service and
        // delivers the intent.
        app.startService(intent);
        Start.run();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts as the result; earlier ones sent during the run are
        // ignored.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        // The result broadcast must also carry CATEGORY_DEFAULT, not only the right action.
        assertEquals(true, result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result.getAction();
    }

    @Test
    public void setsTheToneOfEachType() throws Exception {
        Stations.start();
        AudioItem bundled = new AudioItem("tone_a.wav", "Bundled", "", StreamPlayer.ASSET);
        AudioItem http = new AudioItem("http://127.0.0.1:" + Stations.PORT + "/track.wav", "Http", "", StreamPlayer.STREAM);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            // The alarm uses the HTTP item and the others use the bundled asset, so both ASSET and
            // STREAM sources are exercised.
            assertEquals(SERVICE + "RINGTONE_SET", setTone(type == RingtoneManager.TYPE_ALARM ? http : bundled, type));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void anUnreadableTrackGivesError() throws Exception {
        Stations.start();
        // No such file is expected under the server's files, so the server answers 404 and the
        // service cannot read the track.
        AudioItem missing = new AudioItem("http://127.0.0.1:" + Stations.PORT + "/missing.wav", "Missing", "", StreamPlayer.STREAM);
        assertEquals(SERVICE + "ERROR", setTone(missing, RingtoneManager.TYPE_RINGTONE));
    }
}
