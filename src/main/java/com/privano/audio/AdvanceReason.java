/*
 * The two constants tell a user skip apart from a natural track end.
 */
package com.privano.audio;

/** Why a playlist moves to its next track: the user asked, or the current track ended. */
enum AdvanceReason {
    MANUAL, COMPLETED
}
