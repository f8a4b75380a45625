/*
 * Four player states; Playlist holds one, starting at Stopped.
 */
package com.privano.audio;

/** The player's state; the names are broadcast and stored, so they stay as they are. */
enum PlayerState {
    Preparing, Playing, Paused, Stopped
}
