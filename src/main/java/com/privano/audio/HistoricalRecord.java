/*
 * Holds one chooser-history entry as an immutable value; equals and hashCode cover all three
 * fields, so a set drops an entry that appears twice.
 */
package com.privano.audio;

import android.content.ComponentName;

/** One past choice in the chooser history: the activity, when it was chosen and its weight. */
final class HistoricalRecord {
    final ComponentName activity;
    final long time;
    final float weight;

    HistoricalRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    /** Equal records are one choice, so a history read back twice is not counted twice. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HistoricalRecord)) {
            return false;
        }
        HistoricalRecord other = (HistoricalRecord) obj;
        return activity.equals(other.activity) && time == other.time && weight == other.weight;
    }

    /**
     * Mixes the three fields with the usual multiply-by-31 scheme, matching equals: records equal
     * by activity, time and weight always hash alike.
     */
    @Override
    public int hashCode() {
        return (activity.hashCode() * 31 + Long.hashCode(time)) * 31 + Float.floatToIntBits(weight);
    }
}
