/*
 * Handles download and cancel requests as an IntentService, so downloads run one after another on
 * a single worker thread. Cancels are also recorded at once on the main thread. The static
 * cancelled set links the two: onStartCommand adds a URI, the read loop checks it, and each
 * download clears it at its start and end. The helpers at the bottom build every FileDownloader
 * event with FROM_URI.
 */
package com.privano.audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Fetches FROM_URI with an HTTP GET (Accept: ACCEPT_HEADER) into the file TO_PATH, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR as broadcasts. A response of one of the
 * UNACCEPTABLE_MIME_TYPES is refused. The bytes go to a ".part" file first, which becomes TO_PATH
 * only when complete, so a refused, failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Sent with FROM_URI naming the download to stop.
     */
    static final String ACTION_CANCEL = "com.privano.ruquiabsawt.FileDownloader.action.CANCEL";

    // URIs whose running download is to stop. Shared, because the cancel and the download may
    // reach different instances.
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel must reach the download that is running now, so it is taken here, on the main
     * thread, instead of waiting in the queue behind that download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI"));
        }
        // super queues the cancel intent as well, so onHandleIntent sees it a second time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI");

        // A cancel handled from the queue marks the URI too; a mark left from a download already
        // over is cleared when the next download of that URI starts.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(fromUri);
            return;
        }
        cancelled.remove(fromUri);

        String toPath = intent.getStringExtra("com.privano.ruquiabsawt.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", false);
        File file = new File(toPath);

        // Without overwrite, a file already at the path is the download
        if (!intent.getBooleanExtra("com.privano.ruquiabsawt.extra.OVERWRITE", false) && file.exists()) {
            // No network request is made, and DOWNLOADING is never sent in this case.
            this.broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // For a TO_PATH of /a/b.mp3, the bytes go to /a/b.mp3.part.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A connect taking over 15 seconds, or a read waiting over 30 seconds, throws a
            // timeout, which is an IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.privano.ruquiabsawt.extra.ACCEPT_HEADER");
            // Without the extra, no Accept header is set.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 fails, including 206 or 304; returning here still runs the finally
            // block, and no part file exists yet.
            if (code != HttpURLConnection.HTTP_OK) {
                this.broadcastError(fromUri, "HTTP " + code + " for " + fromUri);
                return;
            }

            // The MIME type without its parameters (";charset=...")
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.privano.ruquiabsawt.extra.UNACCEPTABLE_MIME_TYPES");
            // Matching is exact, so refused types must be listed in lower case and without
            // parameters.
            if (refused != null && refused.contains(type)) {
                this.broadcastError(fromUri, "Refused content type " + type + " for " + fromUri);
                return;
            }

            // Sent once, just before the body is read; there are no progress broadcasts.
            this.broadcastDownloading(fromUri, toPath);
            InputStream in = connection.getInputStream();
            // Opening the part file replaces any part file left by an earlier attempt.
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked between reads, so a cancel stops the download at the next piece
                    if (cancelled.contains(fromUri)) {
                        // The stream is closed before the delete; the finally block below closes
                        // both streams again, which has no further effect.
                        out.close();
                        part.delete();
                        this.broadcastCancelled(fromUri);
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo reports failure only by returning false, so it is turned into an
            // IOException to reach the cleanup and ERROR path below.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            this.broadcastDownloaded(fromUri, toPath, autoplay);

        } catch (IOException e) {
            // The part file may not exist yet, in which case the delete just returns false.
            part.delete();
            // The message is the exception's class and text, for example a timeout or an unknown
            // host.
            this.broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing the mark here means a cancel sent during this download does not stop the
            // next one.
            cancelled.remove(fromUri);
        }
    }

    //************
    //*  Events
    //***********

    private Intent event(String action, String fromUri) {
        // Every event's action is this prefix plus the name, such as
        // com.privano.ruquiabsawt.FileDownloader.broadcast.DOWNLOADED, in the default category
        // with FROM_URI attached.
        Intent intent = new Intent("com.privano.ruquiabsawt.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = this.event("DOWNLOADING", fromUri);
        intent.putExtra("com.privano.ruquiabsawt.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = this.event("DOWNLOADED", fromUri);
        intent.putExtra("com.privano.ruquiabsawt.extra.TO_PATH", toPath);
        // AUTOPLAY is sent back unchanged so the receiver can pass it on with DOWNLOADED.
        intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        this.sendBroadcast(this.event("CANCELLED", fromUri));
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = this.event("ERROR", fromUri);
        intent.putExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE", errorMessage);
        this.sendBroadcast(intent);
    }
}
