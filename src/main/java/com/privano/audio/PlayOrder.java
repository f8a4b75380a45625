/*
 * Either plays tracks as listed or walks a shuffled permutation of them.
 */
package com.privano.audio;

/** The order a playlist plays in. */
enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}
