/*
 * Runs as an IntentService, so requests are handled one after another on a worker thread.
 * onHandleIntent reads the item, folder and type extras, then opens the audio with open. It passes
 * that stream to addToMediaStore and sets the returned content uri as the default for the type.
 * The input stream is closed whatever happens. The result broadcast always goes out, and it
 * carries ERROR unless every step returned normally.
 */
package com.privano.audio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds a sound flagged as that type to
 * the media store on external storage (the public folder for the type), copies the track's audio (a
 * bundled asset under the playlist folder, or an http file) into it, sets it as the default of that
 * type, and then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public final class SetRingtoneService extends IntentService {
    /**
     * Every extra name and broadcast action starts with this prefix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.privano.ruquiabsawt.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes open throw NullPointerException, which is caught as a
        // RuntimeException and ends as ERROR.
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone, and any type other than notification or alarm also
        // goes to the ringtones folder through directoryFor.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and becomes RINGTONE_SET only after setting the default has
        // returned, so any exception on the way leaves ERROR.
        String action = PREFIX + "ERROR";
        try {
            final InputStream in = open(item, folder);
            try {
                // The media store entry must be created and filled before its uri can become the
                // default, so addToMediaStore runs first as the argument.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(in, item, type));
            } finally {
                in.close();
            }
            action = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** The item's audio: a bundled asset under the playlist folder, or an http file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The same path rule as the screens: folder "a" and file "b.mp3" open "a/b.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.getUri() : item.getUri());
        }
        // Uris that are not assets go through java.net.URL, so a malformed uri throws
        // MalformedURLException, an IOException, and the request ends as ERROR.
        return new URL(item.getUri()).openStream();
    }

    /**
     * Adds a sound of the given type, named as the item's file, to the media store on external storage
     * (in the public folder for that type) and copies the audio into it.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // The display name is the uri's last path segment, so "tones/b.mp3" gives "b.mp3", and the
        // MIME type is guessed from that name's extension.
        final String name = Uri.parse(item.getUri()).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // RELATIVE_PATH places the file in the public folder for the type, for example the
        // Ringtones folder for TYPE_RINGTONE.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
        // Each flag is true only when the type matches its constant, so a type outside the three
        // sets none of them, even though directoryFor files it under ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert is turned into an IOException so that the caller broadcasts ERROR
        // instead of going on with a null uri.
        if (uri == null) {
            throw new IOException("The media store did not add " + name);
        }
        try {
            final OutputStream out = resolver.openOutputStream(uri);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A sound that could not be copied is not left in the store.
            resolver.delete(uri, null, null);
            // Rethrowing after the delete keeps the failure, so onHandleIntent still reports
            // ERROR.
            throw e;
        }
        return uri;
    }

    /**
     * Maps notification and alarm to their own public folders, and every other value to the
     * ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
