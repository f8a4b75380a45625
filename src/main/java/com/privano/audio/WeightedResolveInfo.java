/*
 * Pairs a ResolveInfo with a mutable weight and the ActivityChooserModel passed in, so lists of
 * them sort with the heaviest weight first. Ordering, equality and hashing all use the weight
 * alone and ignore resolveInfo and owner. Two different activities with the same weight are
 * therefore equal. Changing weight after insertion changes both the hash and the order.
 */
package com.privano.audio;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * A resolved activity together with the weight used to rank it;
 * instances sort by descending weight.
 */
public final class WeightedResolveInfo implements 
Comparable {

    // -----------------------------------------------------------------------
    // Public Fields

    /**
     * <code>ResolveInfo</code> of the activity.
     */
    public final ResolveInfo resolveInfo;

    /**
     * Weight of the activity. Useful for sorting.
     */
    public float weight;

    final ActivityChooserModel owner;

    /**
     * @param resolveInfo activity resolve info.
     */
    public WeightedResolveInfo(final ActivityChooserModel model, final ResolveInfo resolveInfo) {
        super();
        owner = model;
        this.resolveInfo = resolveInfo;
    }

    @Override
    public final int compareTo(final Object another) {
        // Subtracts raw bit patterns, the other's minus this one's. For non-negative weights
        // larger floats have larger bits, so this 3.0 against 1.0 gives a negative result and the
        // heavier item sorts first.
        return Float.floatToIntBits(((WeightedResolveInfo)another).weight) - Float.floatToIntBits(weight);
    }

    @Override
    public final boolean equals(final Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj == null) {
            equal = false;
        } else if (getClass() != obj.getClass()) {
            equal = false;
        } else {
            final WeightedResolveInfo other = (WeightedResolveInfo)obj;
            // Comparing bits rather than values makes NaN equal to NaN and 0.0 differ from -0.0,
            // which keeps equals consistent with hashCode.
            if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
                equal = false;
            } else {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        final int hashCode = 1;

        // Example: weight 1.0 has bits 0x3F800000, so the hash is 31 plus that value.
        return hashCode * 31 + Float.floatToIntBits(weight);
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("resolveInfo:").append(resolveInfo.toString());
        // BigDecimal prints the float's exact binary value, so 0.1f shows as a long decimal rather
        // than 0.1.
        builder.append("; weight:").append(new BigDecimal(weight));
        builder.append("]");
        return builder.toString();
    }

}
