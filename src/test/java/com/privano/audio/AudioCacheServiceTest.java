/*
 * Exercises AudioCacheService through the intents the screens send it and the broadcasts it
 * answers with, using the local test stations. command builds a DOWNLOAD, DELETE, SAVE_CACHE or
 * LOAD_CACHE intent, send starts the service with it and waits for any new cache broadcast, and
 * sent filters the recorded broadcasts by how their action ends. The tests cover downloads and
 * their status sequence, failed fetches, deletion, saving, loading and switching cache files,
 * cancelling, unmounted storage, a file gone from disk, a damaged cache file, and parcelling the
 * map. Counts are taken before and after each step, because the shared application keeps every
 * broadcast.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Base URL of the local stations; TRACK is the downloadable file that every download test
     * uses.
     */
    private static final String STATIONS = "http://127.0.0.1:" + Stations.PORT + "/";
    private static final String TRACK = STATIONS + "track.wav";
    /**
     * One application starts the service and records its broadcasts for all the helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stations.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // A command to the cache service, as the screens send it
    private Intent command(String action, String extra, String value) {
        // An explicit intent to AudioCacheService whose action is the cache action prefix plus the
        // given name, carrying one string extra under the extra prefix.
        Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action." + action, null, app, AudioCacheService.class);
        return intent.putExtra("com.privano.ruquiabsawt.extra." + extra, value);
    }

    private boolean send(Intent intent) throws InterruptedException {
        // An empty name matches every cache broadcast, so send waits for any new answer at all and
        // returns whether one arrived.
        int before = sent("").size();
        app.startService(intent);
        return Start.until(() -> sent("").size() > before);
    }

    // The cache service's broadcasts so far whose action ends with the name
    private List<Intent> sent(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Both the cache prefix and the ending must match, so other broadcasts in the shared
            // record are ignored.
            if (intent.getAction().startsWith("com.privano.ruquiabsawt.AudioCache.broadcast.") && intent.getAction().endsWith(name)) {
                found.add(intent);
            }
        }
        return found;
    }

    private AudioCacheService downloadTrack() throws InterruptedException {
        // Expects exactly one DOWNLOADED broadcast, so it suits only a test's first download; it
        // returns the running service.
        send(command("DOWNLOAD", "FROM_URI", TRACK));
        assertTrue(Start.until(() -> sent(".DOWNLOADED").size() == 1));
        return Start.service(AudioCacheService.class);
    }

    @Test
    public void downloadFetchesTheTrackOnceAndThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = downloadTrack();
        File file = new File(cache.getFilePath(TRACK));
        // The file lands directly in the service's cache directory and has the served file's size.
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertEquals(new File(Stations.ROOT, "track.wav").length(), file.length());
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(TRACK));
        List<String> statuses = new ArrayList<>();
        for (Intent change : sent(".STATUS_CHANGE")) {
            statuses.add(change.getStringExtra("com.privano.ruquiabsawt.extra.STATUS"));
        }
        // A fresh download reports QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        send(command("DOWNLOAD", "FROM_URI", TRACK));
        // A second request for a cached track is answered ALREADY_IN_CACHE with its URI, and
        // DOWNLOADING still counts one, so nothing was fetched again.
        assertEquals(TRACK, sent(".ALREADY_IN_CACHE").get(0).getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI"));
        assertEquals(1, sent(".DOWNLOADING").size());
    }

    @Test
    public void refusedTypeOrFailedFetchLeavesNoFileAndBroadcastsError() throws Exception {
        AudioCacheService cache = Start.service(AudioCacheService.class);
        // An HTML page and a file the stations do not have; each must end in an ERROR broadcast
        // and ERROR status.
        String[] uris = {STATIONS + "page.html", STATIONS + "missing.wav"};
        for (String uri : uris) {
            int errors = sent(".ERROR").size();
            send(command("DOWNLOAD", "FROM_URI", uri));
            assertTrue(Start.until(() -> sent(".ERROR").size() > errors));
            assertEquals(CacheState.ERROR, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        // Neither attempt leaves a file or a partial file in the cache directory.
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService cache = downloadTrack();
        String path = cache.getFilePath(TRACK);

        // Started without send, because the check waits for DELETED specifically.
        app.startService(command("DELETE", "FROM_URI", TRACK));
        assertTrue(Start.until(() -> sent(".DELETED").size() == 1));
        assertEquals(path, sent(".DELETED").get(0).getStringExtra("com.privano.ruquiabsawt.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
        // After deletion, the track's status falls back to READY and it is no longer cached.
        assertEquals(CacheState.READY, cache.getStatus(TRACK));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        AudioCacheService cache = downloadTrack();
        send(command("SAVE_CACHE", "FILENAME", "Audio60990_cache.dat"));
        assertEquals(1, sent(".SAVED").size());

        Intent load = command("LOAD_CACHE", "FILENAME", "Audio60990_cache.dat");
        // A second service is created and given the load intent as start command 1, so its map
        // comes from the saved file and not from the first service.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class, load).create().startCommand(0, 1).get();
        assertTrue(Start.until(() -> sent(".LOADED").size() == 1));
        // A different map object that still knows the track shows that the data came through the
        // file.
        assertNotSame(cache.cache, fresh.cache);
        assertTrue(fresh.isCached(TRACK));
        assertEquals(cache.getFilePath(TRACK), fresh.getFilePath(TRACK));
        assertEquals(CacheState.DOWNLOADED, fresh.getStatus(TRACK));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = TRACK + "?slow";
        Start.startService(command("DOWNLOAD", "FROM_URI", slow));
        AudioCacheService cache = Start.service(AudioCacheService.class);

        // The system runs an IntentService's work on a worker thread while the main thread goes
        // on; Start runs it on the main thread, so here the worker is made by hand.
        Intent fetch = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(fetch));
        worker.start();
        // Cancelling is only tried once the worker has moved the status to DOWNLOADING.
        assertTrue(Start.until(() -> cache.getStatus(slow) == CacheState.DOWNLOADING));

        cache.cancelDownload(slow);
        assertTrue(Start.until(() -> cache.getStatus(slow) == CacheState.CANCELLED));
        // Joining the worker before the checks makes sure it has finished, after which no file is
        // left and the track is not cached.
        worker.join();
        assertEquals(0, new File(cache.getCachePath()).list().length);
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void downloadIsRefusedWhileStorageIsNotMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.startService(command("DOWNLOAD", "FROM_URI", TRACK));
        Start.run();
        // With storage removed the request is dropped: the service never takes the URI in and
        // never starts downloading.
        assertFalse(Start.service(AudioCacheService.class).contains(TRACK));
        assertEquals(0, sent(".DOWNLOADING").size());
    }

    @Test
    public void aCachedFileGoneFromDiskIsFetchedAgain() throws Exception {
        AudioCacheService cache = downloadTrack();
        // The file is deleted behind the service's back while its map still lists the track.
        assertTrue(new File(cache.getFilePath(TRACK)).delete());

        send(command("DOWNLOAD", "FROM_URI", TRACK));
        // A second DOWNLOADED and no ALREADY_IN_CACHE show that the service checked the disk and
        // fetched the file again.
        assertTrue(Start.until(() -> sent(".DOWNLOADED").size() == 2));
        assertEquals(0, sent(".ALREADY_IN_CACHE").size());
        assertTrue(new File(cache.getFilePath(TRACK)).exists());
    }

    @Test
    public void switchingCacheFilesSavesTheLoadedOneFirst() throws Exception {
        AudioCacheService cache = Start.service(AudioCacheService.class);
        // switchCache loads the named file, and the first switch sends LOADED once.
        cache.switchCache("Audio60990_cache.dat");
        assertTrue(Start.until(() -> sent(".LOADED").size() == 1));
        downloadTrack();

        // Switching away first saves the loaded map, giving one SAVED, then loads the other file,
        // which does not hold the track.
        cache.switchCache("Audio60993_cache.dat");
        assertTrue(Start.until(() -> sent(".LOADED").size() == 2));
        assertEquals(1, sent(".SAVED").size());
        assertFalse(cache.contains(TRACK));

        // Switching back reads the saved file and finds the track cached again.
        cache.switchCache("Audio60990_cache.dat");
        assertTrue(Start.until(() -> sent(".LOADED").size() == 3));
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void aDamagedCacheFileIsAnErrorAndKeepsTheMap() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the file is given text that is not a saved cache.
        try (FileOutputStream out = app.openFileOutput("Audio60990_cache.dat", 0)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        // The download comes after the damaged file is written, so the map in memory holds the
        // track.
        AudioCacheService cache = downloadTrack();

        // Loading the damaged file broadcasts ERROR and no LOADED, clears the loading flag, and
        // leaves the map in memory as it was.
        send(command("LOAD_CACHE", "FILENAME", "Audio60990_cache.dat"));
        assertEquals("", sent(".ERROR").get(0).getStringExtra("com.privano.ruquiabsawt.extra.FILE"));
        assertEquals(0, sent(".LOADED").size());
        assertFalse(cache.loading);
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void theMapCrossesProcessesWithItsItems() throws Exception {
        AudioCacheService cache = downloadTrack();
        // The cast puts the map into the intent as a Parcelable extra.
        Intent loaded = new Intent().putExtra("com.privano.ruquiabsawt.extra.AUDIO_CACHE", (AudioCacheMap) cache.cache);
        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        // Rewinding the parcel before reading it back makes the intent arrive as another process
        // would receive it.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The received extras need this class loader to rebuild an AudioCacheMap.
        received.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());

        AudioCacheMap map = received.getParcelableExtra("com.privano.ruquiabsawt.extra.AUDIO_CACHE");
        // The rebuilt map is a new object that keeps the track's path, status and cached flag.
        assertNotSame(cache.cache, map);
        assertEquals(cache.getFilePath(TRACK), map.getFilePath(TRACK));
        assertEquals(CacheState.DOWNLOADED, map.getStatus(TRACK));
        assertTrue(map.isCached(TRACK));
    }
}
