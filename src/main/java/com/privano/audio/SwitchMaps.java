/*
 * Builds four static lookup tables once, when the class is first loaded. Each table is indexed by
 * an enum constant's ordinal and holds a case number from 1 up. A slot that never gets assigned
 * keeps Java's default 0, which matches no case number. Each assignment sits in its own try, so a
 * NoSuchFieldError for one constant leaves only that slot at 0 while the rest still fill.
 */
package com.privano.audio;

/**
 * Tables mapping each enum constant's ordinal to a 1-based case number for switches on PlayOrder,
 * CacheError, PlayerState and RepeatMode.
 */
final class SwitchMaps {

    /**
     * Sized from PlayOrder.values(), so there is one slot per constant whatever the enum's length.
     */
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlayOrder = new int[PlayOrder.values().length];
    /**
     * Assigned in the static block; it is sized and indexed by CacheError ordinals.
     */
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus;
    static final int[] $SwitchMap$com$privano$ruquiabsawt$PlayerState;
    static final int[] $SwitchMap$com$privano$ruquiabsawt$RepeatMode;

    static {
        // Example: the slot at PlayOrder.SHUFFLE.ordinal() reads 2 wherever SHUFFLE sits in the
        // enum, so reordering the constants does not change the case numbers.
        try { $SwitchMap$com$privano$ruquiabsawt$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1; }
        catch (NoSuchFieldError localNoSuchFieldError1) { }
        try { $SwitchMap$com$privano$ruquiabsawt$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2; }
        catch (NoSuchFieldError localNoSuchFieldError2) { }
        // Each table is allocated just before it is filled, so its size follows the enum's current
        // constant count.
        $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus = new int[CacheError.values().length];
        try { $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus[CacheError.ERROR_SAVING.ordinal()] = 1; }
        catch (NoSuchFieldError localNoSuchFieldError3) { }
        try { $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus[CacheError.ERROR_LOADING.ordinal()] = 2; }
        catch (NoSuchFieldError localNoSuchFieldError4) { }
        try { $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus[CacheError.ERROR_EXPANDING.ordinal()] = 3; }
        catch (NoSuchFieldError localNoSuchFieldError5) { }
        // The four player states get the case numbers 1 to 4; any other PlayerState constant reads
        // 0.
        $SwitchMap$com$privano$ruquiabsawt$PlayerState = new int[PlayerState.values().length];
        try { $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Preparing.ordinal()] = 1; }
        catch (NoSuchFieldError localNoSuchFieldError6) { }
        try { $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Stopped.ordinal()] = 2; }
        catch (NoSuchFieldError localNoSuchFieldError7) { }
        try { $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Playing.ordinal()] = 3; }
        catch (NoSuchFieldError localNoSuchFieldError8) { }
        try { $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Paused.ordinal()] = 4; }
        catch (NoSuchFieldError localNoSuchFieldError9) { }
        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$privano$ruquiabsawt$RepeatMode = new int[RepeatMode.values().length];
        try { $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.OFF.ordinal()] = 1; }
        catch (NoSuchFieldError localNoSuchFieldError10) { }
        try { $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; }
        catch (NoSuchFieldError localNoSuchFieldError11) { }
        try { $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; }
        catch (NoSuchFieldError localNoSuchFieldError12) { }
    }
}
