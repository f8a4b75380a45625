/*
 * Implementations reorder the activity list in place, using historical choice records.
 */
package com.privano.audio;

import java.util.List;

/** Orders the chooser's activities by the history of past choices. */
interface ActivitySorter {
    void sort(List<WeightedResolveInfo> activities, List<HistoricalRecord> historicalRecords);
}
