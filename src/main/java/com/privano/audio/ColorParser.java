package com.privano.audio;

import android.graphics.Color;

/** Parses "#rrggbb" and "#aarrggbb" colours; throws IllegalArgumentException for anything else. */
final class ColorParser {
    private ColorParser() {
    }

    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
