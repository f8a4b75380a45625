/*
 * Three end-of-track choices, with no data beyond the constants.
 */
package com.privano.audio;

/** What happens at the end of a track. */
enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
