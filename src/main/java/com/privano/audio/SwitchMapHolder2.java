/*
 * Holds lookup tables that map enum constants to case numbers for switch statements. Each array is
 * indexed by ordinal and holds 1 to 4 in the order the constants are listed below, or 0 for a
 * constant left out. The static initializer fills the four tables once, on first use of the class.
 */
package com.privano.audio;

final class SwitchMapHolder2 {

    /**
     * Sized from values(), so every PlayOrder ordinal has a slot; SEQUENTIAL maps to 1 and SHUFFLE
     * to 2.
     */
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlayOrder = new int[PlayOrder.values().length];
    /**
     * Sized and indexed by CacheError ordinals; ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING
     * map to 1, 2 and 3.
     */
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlaylistError;
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlayerState;
    static final int[] $SwitchMap$com$privano$ruquiabsawt$RepeatMode;

    static {
        // Each store has its own try. If a constant no longer exists at run time, NoSuchFieldError
        // is swallowed, its slot stays 0, and the other stores still run.
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        $SwitchMap$com$privano$ruquiabsawt$PlaylistError = new int[CacheError.values().length];
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlaylistError[CacheError.ERROR_SAVING.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlaylistError[CacheError.ERROR_LOADING.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlaylistError[CacheError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (final NoSuchFieldError e) {
        }
        // Preparing, Stopped, Playing and Paused map to 1 through 4; for example, Stopped reads 2,
        // and unlisted PlayerState constants read 0.
        $SwitchMap$com$privano$ruquiabsawt$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (final NoSuchFieldError e) {
        }
        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$privano$ruquiabsawt$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (final NoSuchFieldError e) {
        }
    }

}
