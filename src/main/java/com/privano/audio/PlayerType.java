/*
 * A single constant; tracks have no other playing mode here.
 */
package com.privano.audio;

/** How tracks are played: streamed by the media player. */
enum PlayerType {
    STREAM
}
