/*
 * Keeps one shared model per history file name of the activities that can handle an intent,
 * ordered by a sorter that reads a list of past choices. getInstance looks up or creates the model
 * in a static registry and, the first time, hands a HistoryLoader to one background thread shared
 * by every model. setIntent queries the package manager and fills the activity list.
 * chooseActivity and setDefaultActivity turn a pick into a HistoricalRecord, which
 * addHistoricalRecord appends, trims, hands to a HistoryWriter on the same thread and then
 * re-sorts. The lists and flags are guarded by mInstanceLock, and observers of this
 * DataSetObservable hear of each sort and list change.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable {

    static final String LOG_TAG = ActivityChooserModel.class.getSimpleName();
    /**
     * Keyed by the file name exactly as passed to getInstance, before the .xml suffix is added, so
     * "a" and "a.xml" give two models whose mHistoryFileName are both "a.xml".
     */
    private static final Map<String, ActivityChooserModel> sDataModelRegistry = new HashMap<String, ActivityChooserModel>();
    /**
     * One worker thread for all models, so history loads and writes run one at a time in the order
     * they were submitted.
     */
    private static final Executor sSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * getInstance takes this lock before a model's mInstanceLock, which keeps one fixed lock
     * order.
     */
    private static final Object sRegistryLock = new Object();
    private Intent mIntent;
    /**
     * Java monitors are reentrant, so the nested synchronized blocks on this lock do not deadlock.
     */
    final Object mInstanceLock = new Object();
    private final List<WeightedResolveInfo> mActivities = new ArrayList<WeightedResolveInfo>();
    private ChooseActivityListener mOnChooseActivityListener;
    /**
     * Oldest choice first: new records are appended at the end and trimming removes from index 0.
     */
    final List<HistoricalRecord> mHistoricalRecords = new ArrayList<HistoricalRecord>();
    private ActivitySorter mActivitySorter;
    private int mHistoryMaxSize;
    /**
     * getInstance queues a load only while both mCanReadHistory and mHistoryChanged are true; a
     * fresh model starts with both true, and the write path sets mCanReadHistory true but
     * mHistoryChanged false.
     */
    private boolean mCanReadHistory;
    /**
     * Set when a load is requested; addHistoricalRecord throws IllegalStateException while it is
     * still false.
     */
    private boolean mReadShareHistoryCalled;
    boolean mHistoryChanged;
    final Handler mHandler;
    final Context mContext;
    final String mHistoryFileName;

    private ActivityChooserModel(Context context, String historyFileName) {
        mActivitySorter = new DefaultActivitySorter(this);
        mHistoryMaxSize = 50;
        mCanReadHistory = true;
        mReadShareHistoryCalled = false;
        mHistoryChanged = true;
        mHandler = new Handler();
        // Only the application context is kept, so the registry does not hold a shorter-lived one.
        mContext = context.getApplicationContext();
        // "history" becomes "history.xml"; null or "" is kept as is, and then no load or write is
        // queued.
        if (!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml"))
            mHistoryFileName = historyFileName + ".xml";
        else
            mHistoryFileName = historyFileName;
    }

    /**
     * Lookup, creation and the first-load check all run under sRegistryLock, so concurrent callers
     * with the same name get the same model and only one of them queues the first load.
     */
    public static ActivityChooserModel getInstance(Context context, String historyFileName) {
        ActivityChooserModel model;
        synchronized (sRegistryLock) {
            model = sDataModelRegistry.get(historyFileName);
            if (model == null) {
                model = new ActivityChooserModel(context, historyFileName);
                sDataModelRegistry.put(historyFileName, model);
            }
            synchronized (model.mInstanceLock) {
                // Load the history in the background the first time it is needed.
                if (model.mCanReadHistory && model.mHistoryChanged) {
                    // Cleared before queuing so a later getInstance call does not queue a second
                    // load.
                    model.mCanReadHistory = false;
                    model.mReadShareHistoryCalled = true;
                    if (!TextUtils.isEmpty(model.mHistoryFileName))
                        sSingleThreadExecutor.execute(new HistoryLoader(model));
                }
            }
        }
        return model;
    }

    /**
     * On a successful add it marks history changed, trims to mHistoryMaxSize, queues a write and
     * re-sorts; it returns the result of ArrayList.add, which is always true.
     */
    private boolean addHistoricalRecord(HistoricalRecord historicalRecord) {
        boolean added;
        synchronized (mInstanceLock) {
            added = mHistoricalRecords.add(historicalRecord);
            if (added) {
                mHistoryChanged = true;
                trimHistoricalRecords();
                // Persist the changed history in the background.
                synchronized (mInstanceLock) {
                    // getInstance sets this flag when it creates a model, so a model obtained
                    // through it passes this check.
                    if (!mReadShareHistoryCalled)
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    // mHistoryChanged was set just above, so a write is queued for each added
                    // record whenever a file name exists.
                    if (mHistoryChanged) {
                        mHistoryChanged = false;
                        mCanReadHistory = true;
                        if (!TextUtils.isEmpty(mHistoryFileName))
                            sSingleThreadExecutor.execute(new HistoryWriter(this));
                    }
                }
                // The sorter sees the history already trimmed.
                sortActivities();
            }
        }
        return added;
    }

    /**
     * Sorts mActivities in place with a read-only view of the history, then notifies observers; a
     * null sorter or an empty list means no sort and no notification.
     */
    final void sortActivities() {
        synchronized (mInstanceLock) {
            if (mActivitySorter != null && !mActivities.isEmpty()) {
                mActivitySorter.sort(mActivities, Collections.unmodifiableList(mHistoricalRecords));
                notifyChanged();
            }
        }
    }

    /**
     * With 53 records and a cap of 50, excess is 3 and index 0 is removed three times. It takes no
     * lock itself; its shown caller already holds mInstanceLock.
     */
    final void trimHistoricalRecords() {
        int excess = mHistoricalRecords.size() - mHistoryMaxSize;
        if (excess > 0) {
            mHistoryChanged = true;
            for (int i = 0; i < excess; i++)
                mHistoricalRecords.remove(0);

        }
    }

    public final int getActivityCount() {
        int count;
        synchronized (mInstanceLock) {
            count = mActivities.size();
        }
        return count;
    }

    /**
     * Matches by reference identity, not equals, so only the ResolveInfo object taken from this
     * model is found; otherwise -1.
     */
    public final int getActivityIndex(ResolveInfo resolveInfo) {
        List<WeightedResolveInfo> list = mActivities;
        int count = list.size();
        for (int i = 0; i < count; i++)
            if (list.get(i).resolveInfo == resolveInfo)
                return i;

        return -1;
    }

    /**
     * An index outside 0 to count-1 throws IndexOutOfBoundsException from ArrayList.get.
     */
    public final ResolveInfo getActivity(int index) {
        ResolveInfo resolveInfo;
        synchronized (mInstanceLock) {
            resolveInfo = mActivities.get(index).resolveInfo;
        }
        return resolveInfo;
    }

    public final void setIntent(Intent intent) {
        synchronized (mInstanceLock) {
            // The same Intent object passed again does nothing, even if it was changed since; a
            // different one rebuilds the list from the package manager with flags 0.
            if (mIntent != intent) {
                mIntent = intent;
                mActivities.clear();
                if (mIntent != null) {
                    List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(mIntent, 0);
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        ResolveInfo resolveInfo = list.get(i);
                        mActivities.add(new WeightedResolveInfo(this, resolveInfo));
                    }

                    sortActivities();
                    // sortActivities skips an empty list, so observers hear of it here.
                    if (mActivities.isEmpty()) {
                        notifyChanged();
                    }
                } else {
                    // A null intent leaves the list empty and still tells observers.
                    notifyChanged();
                }
            }
        }
    }

    public final void setOnChooseActivityListener(ChooseActivityListener listener) {
        // A single slot: a new call replaces the old listener, and null removes it.
        mOnChooseActivityListener = listener;
    }

    /**
     * Copies the current intent and aims it at the chosen activity's package and class. A listener
     * returning true means the pick is handled elsewhere: null is returned and no history is
     * recorded. Otherwise a record of weight 1.0 at the current time is added, which also
     * re-sorts.
     */
    public final Intent chooseActivity(int index) {
        WeightedResolveInfo activityRecord = mActivities.get(index);
        ComponentName componentName = new ComponentName(activityRecord.resolveInfo.activityInfo.packageName, activityRecord.resolveInfo.activityInfo.name);
        Intent intent = new Intent(mIntent);
        intent.setComponent(componentName);
        if (mOnChooseActivityListener != null) {
            if (mOnChooseActivityListener.onChooseActivity())
                return null;
        }
        addHistoricalRecord(new HistoricalRecord(componentName, System.currentTimeMillis(), 1.0F));
        return intent;
    }

    /**
     * After sorting, index 0 is the default; null when no activity resolved.
     */
    public final ResolveInfo getDefaultActivity() {
        ResolveInfo resolveInfo;
        synchronized (mInstanceLock) {
            if (!mActivities.isEmpty()) {
                resolveInfo = mActivities.get(0).resolveInfo;
            } else {
                resolveInfo = null;
            }
        }
        return resolveInfo;
    }

    /**
     * With the default weighing 3.0 and the chosen one 1.0, the record gets 3.0 - 1.0 + 5.0 = 7.0;
     * choosing index 0 itself gives 5.0.
     */
    public final void setDefaultActivity(int index) {
        WeightedResolveInfo activityRecord = mActivities.get(index);
        WeightedResolveInfo defaultRecord = mActivities.get(0);
        // Weigh the chosen activity above the current default one.
        float weight = defaultRecord != null ? defaultRecord.weight - activityRecord.weight + 5.0F : 1.0F;
        ComponentName componentName = new ComponentName(activityRecord.resolveInfo.activityInfo.packageName, activityRecord.resolveInfo.activityInfo.name);
        addHistoricalRecord(new HistoricalRecord(componentName, System.currentTimeMillis(), weight));
    }
}
