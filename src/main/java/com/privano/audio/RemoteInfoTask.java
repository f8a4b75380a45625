/*
 * Fetches a live stream's status page off the UI thread and turns it into a StreamInfo for a
 * StreamInfoListener. The caller passes the stream URL as the only execute parameter.
 * doInBackground resolves the page address, reads the body, strips tags and splits the values.
 * onPostExecute hands the result over unless the task was cancelled, and cancelling also drops the
 * listener.
 */
package com.privano.audio;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background task that reads a live stream's SHOUTcast status page, 7.html next to the stream URL
 * ("http://host:8000/;stream.mp3" gives "http://host:8000/7.html"), and passes its values to the
 * listener on the UI thread; StreamInfo.empty() when the page cannot be read.
 * The page body is one line: current listeners, status, peak, max, unique listeners, bitrate,
 * song title (which may itself hold commas).
 */
public final class RemoteInfoTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

    /**
     * Used for both the connect and the read phase, so a silent server ends in StreamInfo.empty()
     * after at most ten seconds per phase.
     */
    private static final int TIMEOUT_MS = 10000;

    private StreamInfoListener listener;

    public RemoteInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(params[0]), "7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves the status page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The limit of 7 stops the split after the sixth comma, so commas in the title stay in
            // values[6]: "3,1,10,100,5,128,Morning Show, Live" gives the title "Morning Show,
            // Live".
            final String[] values = read(connection.getInputStream())
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (IOException | RuntimeException ex) {
            // A missing page, or one with fewer or non-numeric values, gives no data.
            ex.printStackTrace();
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                // This runs on success and on failure alike, and connection stays null only when
                // building the URL threw before anything was opened.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream in 1024-byte chunks and decodes the bytes as ISO-8859-1,
     * which maps every byte to one char, so decoding cannot fail. The stream is closed even when a
     * read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener lets the task drop its reference to the receiver as soon as it is
        // cancelled.
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        // A result that arrives after cancel, or after the listener was cleared, is dropped, so
        // the listener is called at most once per run.
        if (!isCancelled() && listener != null) {
            listener.onStreamInfo(result);
        }
    }
}
