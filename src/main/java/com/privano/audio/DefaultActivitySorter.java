/*
 * Scores each WeightedResolveInfo from scratch on every call, then relies on the list's natural
 * order to put the heaviest activity first.
 */
package com.privano.audio;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weights each activity by the history records of its package, the newest counting fully and each
 * older one 0.95 times the one after it, then sorts the heaviest first.
 */
final class DefaultActivitySorter implements ActivitySorter {
    private static final float WEIGHT_DECAY = 0.95f;

    /** The model passes itself; the sorter does not need it. */
    DefaultActivitySorter(ActivityChooserModel model) {
    }

    @Override
    public void sort(List<WeightedResolveInfo> activities, List<HistoricalRecord> historicalRecords) {
        Map<String, WeightedResolveInfo> byPackage = new HashMap<>();
        for (WeightedResolveInfo activity : activities) {
            // Weights are reset, so a sort never builds on the one before it.
            activity.weight = 0f;
            byPackage.put(activity.resolveInfo.activityInfo.packageName, activity);
        }
        float decay = 1f;
        // The history is read from its end, so the last record counts as the newest and gets the
        // full weight.
        for (int i = historicalRecords.size() - 1; i >= 0; i--) {
            HistoricalRecord record = historicalRecords.get(i);
            WeightedResolveInfo activity = byPackage.get(record.activity.getPackageName());
            if (activity != null) {
                activity.weight += record.weight * decay;
                // Decay advances only on records that match an activity: three matching records of
                // weight 1 give 1 + 0.95 + 0.9025 = 2.8525, whatever unmatched records lie between
                // them.
                decay *= WEIGHT_DECAY;
            }
        }
        Collections.sort(activities);
    }
}
