/*
 * A single-method callback, so it can be given as a lambda.
 */
package com.privano.audio;

/** Told before a chosen activity is recorded; returning true handles the choice and records nothing. */
interface ChooseActivityListener {
    boolean onChooseActivity();
}
