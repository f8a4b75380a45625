/*
 * Reads the player type from the default shared preferences under the PLAYER_TYPE key, and the
 * class has no instances.
 */
package com.privano.audio;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type setting; tracks are streamed unless it names another type. */
    static PlayerType getPlayerType(Context context) {
        // Only a missing key falls back to STREAM, because a stored name that matches no
        // PlayerType constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
