package com.privano.audio;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the ad service's set-up on a screen: it shows no ads and logs the screen. */
final class AdsHelper2 {
    static void setup(Activity activity) {
        Log.i("AdsHelper2", "setup " + activity);
    }
}
