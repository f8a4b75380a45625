/*
 * With a single constant, every playlist uses automatic expansion.
 */
package com.privano.audio;

/** When a playlist's expandable entries are expanded: automatically, by the playlist manager. */
enum ExpandMode {
    AUTOMATIC
}
