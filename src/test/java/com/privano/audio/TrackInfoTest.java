/*
 * Runs the three background loaders with a callback that stores their result in an
 * AtomicReference. Each test then waits with Start.until until the callback has fired.
 * StreamInfoTask and MetadataLoader get their tags through ShadowMediaMetadataRetriever, keyed by
 * the URL or by the asset's descriptor range. They are checked for the values they pass on and for
 * TrackMetadata.empty() when reading fails. RemoteInfoTask reads from the local Stations server
 * and is checked for the counts and title it parses, or for StreamInfo.empty() where no status
 * page exists.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info loaders as the screens start them from the "getting track info" dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Built once, when the class loads, from Stations.PORT.
     */
    private static final String TRACK = "http://127.0.0.1:" + Stations.PORT + "/track.wav";

    /**
     * The callback may run on another thread, so the result is held in an AtomicReference. It is
     * null until the loader delivers, which is what the waits below test for. Each test instance
     * starts with null.
     */
    private final AtomicReference<TrackMetadata> metadata = new AtomicReference<>();
    private final AtomicReference<StreamInfo> streamInfo = new AtomicReference<>();

    private AssetFileDescriptor openAsset() throws Exception {
        // The same bundled tone that SetRingtoneServiceTest uses as its asset track.
        return RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio60990/playlist_461435_503402_60990/tone_a.wav");
    }

    private static DataSource source(AssetFileDescriptor afd) {
        // The shadow finds metadata and exceptions by data source. This key must match the
        // descriptor, offset and length that the loader passes for the same asset, or the
        // registered values are not found.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void streamInfoTaskReadsTheTagsOfAnHttpTrack() throws Exception {
        // Only album artist and year are registered for the URL.
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        new StreamInfoTask(metadata::set).execute(TRACK);

        // until gives false after 10 s without a result, which fails the test rather than hanging
        // it.
        assertTrue(Start.until(() -> metadata.get() != null));
        // The artist is read from the album-artist tag, the only artist tag registered.
        assertEquals("The Band", metadata.get().getArtist());
        assertEquals("2015", metadata.get().getYear());
        // A tag with no value comes back as an empty string, not null.
        assertEquals("", metadata.get().getAlbum());
    }

    @Test
    public void metadataLoaderReadsABundledTrack() throws Exception {
        AssetFileDescriptor afd = openAsset();
        ShadowMediaMetadataRetriever.addMetadata(source(afd), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled");
        new MetadataLoader(metadata::set).execute(afd);

        assertTrue(Start.until(() -> metadata.get() != null));
        assertEquals("Bundled", metadata.get().getAlbum());
    }

    @Test
    public void metadataLoaderGivesEmptyForAnUnreadableTrack() throws Exception {
        AssetFileDescriptor afd = openAsset();
        // Makes the retriever throw for this source, as for a corrupt file.
        ShadowMediaMetadataRetriever.addException(source(afd), new IllegalArgumentException("corrupt"));
        new MetadataLoader(metadata::set).execute(afd);

        assertTrue(Start.until(() -> metadata.get() != null));
        // assertSame requires the shared empty instance itself, not just an equal value.
        assertSame(TrackMetadata.empty(), metadata.get());
    }

    @Test
    public void remoteInfoTaskReadsTheLiveStreamStatusPage() throws Exception {
        Stations.start();
        // The expected numbers and title below are those the server holds for this live path. The
        // ";stream.mp3" is part of the path the task is given.
        new RemoteInfoTask(streamInfo::set).execute("http://127.0.0.1:" + Stations.PORT + "/live/;stream.mp3");

        assertTrue(Start.until(() -> streamInfo.get() != null));
        StreamInfo info = streamInfo.get();
        assertEquals(1, info.getStatus());
        assertEquals(12, info.getCurrentListeners());
        assertEquals(9, info.getUniqueListeners());
        assertEquals(40, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(128, info.getBitrate());
        // The title keeps its comma, so the parser must not split the title at a comma.
        assertEquals("Morning Show, Live", info.getSongTitle());
    }

    @Test
    public void remoteInfoTaskGivesEmptyWithoutAStatusPage() throws Exception {
        Stations.start();
        // Nothing is served at this path, so the task must deliver the empty instance rather than
        // fail or deliver nothing.
        new RemoteInfoTask(streamInfo::set).execute("http://127.0.0.1:" + Stations.PORT + "/offair/");

        assertTrue(Start.until(() -> streamInfo.get() != null));
        assertSame(StreamInfo.empty(), streamInfo.get());
    }
}
