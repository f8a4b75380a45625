/*
 * Builds lookup tables from enum ordinals to case numbers starting at 1, one each for PlayOrder,
 * CacheError, PlayerState and RepeatMode. Each table is as long as its enum's values(), so
 * constants not listed keep 0. Every entry is set in its own try block that swallows
 * NoSuchFieldError, so a constant missing at run time leaves its slot at 0 without stopping the
 * other entries.
 */
package com.privano.audio;

final class EnumSwitchMap {

    /**
     * Allocated in its own initializer, which runs before the static block because it is declared
     * first; the other three tables are allocated inside the block.
     */
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlayOrder = new int[PlayOrder.values().length];
    /**
     * Despite its name, this table is sized and indexed by CacheError.
     */
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlaylistError;
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlayerState;
    static final int[] $SwitchMap$com$privano$ruquiabsawt$RepeatMode;

    static {
        try {
            // If SEQUENTIAL has ordinal 0, slot 0 holds 1; the case numbers follow the order set
            // here, not the ordinals.
            $SwitchMap$com$privano$ruquiabsawt$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        $SwitchMap$com$privano$ruquiabsawt$PlaylistError = new int[CacheError.values().length];
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlaylistError[CacheError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlaylistError[CacheError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlaylistError[CacheError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        $SwitchMap$com$privano$ruquiabsawt$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        $SwitchMap$com$privano$ruquiabsawt$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
