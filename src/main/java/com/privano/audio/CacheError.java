/*
 * Constants travel and are kept by name, so renaming one breaks values already stored or sent.
 */
package com.privano.audio;

/** A playlist manager's status; stored and broadcast by name. */
enum CacheError {
    UNKNOWN, FRESH, STALE, NOT_FOUND, LOADING, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
