/*
 * Holds four lookup tables that turn an enum constant's ordinal into a small case number for
 * switch statements, for PlayOrder, CacheError, PlayerState and RepeatMode. Each array is sized to
 * its enum's value count and filled once in the static initializer, and slots never assigned stay
 * 0. Each store ignores NoSuchFieldError, so a constant missing at run time leaves its slot 0
 * instead of failing class loading. For example, the slot at RepeatMode.ONE_TRACK.ordinal() holds
 * 2 wherever that constant sits in its enum.
 */
package com.privano.audio;

final class EnumSwitchMaps2
{
  /**
   * This table is allocated at declaration. The other three are allocated inside the static block
   * just before they are filled.
   */
  static final int[] $SwitchMap$com$privano$ruquiabsawt$PlaybackOrder = new int[PlayOrder.values().length];
  /**
   * This table is sized and indexed by CacheError ordinals, as filled below.
   */
  static final int[] $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus;
  static final int[] $SwitchMap$com$privano$ruquiabsawt$PlayerState;
  static final int[] $SwitchMap$com$privano$ruquiabsawt$RepeatMode;

  static
  {
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus = new int[CacheError.values().length];
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus[CacheError.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus[CacheError.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlaylistStatus[CacheError.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    // Case numbers follow the order assigned here (Preparing 1 through Paused 4), not the enum's
    // own ordinal order.
    $SwitchMap$com$privano$ruquiabsawt$PlayerState = new int[PlayerState.values().length];
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$PlayerState[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SwitchMap$com$privano$ruquiabsawt$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$privano$ruquiabsawt$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
