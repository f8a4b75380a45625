package com.privano.audio;

import android.util.Log;

/** Stand-in for the ad service: it shows no ads and logs that it was asked to start. */
final class AdsHelper {
    static void init() {
        Log.i("AdsHelper", "init");
    }
}
