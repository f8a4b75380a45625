/*
 * Holds a screen's tracks plus the playback position and modes. Navigation never reorders items.
 * next and previous move through order, a permutation of item indices that is the identity when
 * sequential and is redrawn by shuffle. currentIndex always refers to items, never to a position
 * in order, so order.indexOf maps it back before each step.
 */
package com.privano.audio;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current index (-1 for none), the play order, the repeat mode and
 * the player state. The screen, AudioService and the playlist manager share one instance. A shuffled
 * playlist keeps a permutation of its indices and walks it, so each track plays once per round.
 */
public class Playlist {
    private final String id;
    private final String title;
    private String description = "";
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1; its length matches items, which this class never resizes.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;

    /** The id is the playlist's asset folder, which also names it across loads and expansions. */
    Playlist(String id, String title, List<AudioItem> items) {
        // Null id and title become empty strings, so id.equals in isSamePlaylist can't hit null.
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        // The list is kept as passed, not copied.
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when any track type is an expandable entry, which the playlist manager expands. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] files = context.getResources().getStringArray(filesResId);
        for (String type : context.getResources().getStringArray(typesResId)) {
            // An empty file array makes this false even when an expandable type is listed.
            if (StreamPlayer.forType(type) == StreamPlayer.EXPANDABLE && files.length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Playlists compare by their own state, so there is nothing to bring up to date first. */
    static void syncState() {
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    /** The asset folder that bundled tracks are read from. */
    String getFolder() {
        return id;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUriAt(int index) {
        // An out-of-range index yields an empty string rather than null.
        return isValidIndex(index) ? items.get(index).getUri() : "";
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range index clears the selection to -1 instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 check means nothing counts as current when no track is selected, even if this is
        // called with -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A finished track stays current under ONE_TRACK; past the
     * last track the playlist wraps under ALL_TRACKS or when the user asked, and otherwise ends.
     * Returns false when it ended.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, indexOf gives -1, so this starts at order's first entry.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end: with order [2, 0, 1] and current 1, position is 3. A completed track under
        // repeat OFF ends here and leaves current at 1, while a user skip or ALL_TRACKS wraps to
        // 2.
        if (position >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    void previous() {
        if (!items.isEmpty()) {
            // No current track gives -1 - 1 = -2, which wraps to the last entry, as does stepping
            // back from the first.
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    /** Draws a new play order; the current track comes first so the round starts with it. */
    void shuffle() {
        // Keeping the current track at position 0 means next moves to a different track and the
        // round won't replay it.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    /** Sequential play goes back to the list's own order. */
    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        if (playOrder == PlayOrder.SEQUENTIAL) {
            // Sorting the permutation restores 0..size-1. Choosing SHUFFLE here does not reorder
            // anything, so callers call shuffle themselves.
            Collections.sort(order);
        }
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /** The same playlist, though its tracks may since have been expanded or reloaded. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // Sizes are checked before the loop so that other.items.get(i) stays in range.
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both walk their tracks in the same play order. */
    boolean hasSameOrder(Playlist other) {
        // List.equals compares element by element, so two shuffled playlists match only if they
        // drew the same permutation.
        return other != null && order.equals(other.order);
    }
}
