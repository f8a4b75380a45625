/*
 * Loads saved chooser history in the background and merges it into the model's in-memory records.
 * The file is parsed with no lock held. Only the merge takes mInstanceLock, and the trim and
 * re-sort run later on mHandler's thread. A missing or unreadable file leaves the model untouched.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the model's history file (historical-record elements with activity, time and weight) and
 * puts its records before the ones already held, then trims and re-sorts on the model's thread.
 */
final class HistoryLoader implements Runnable {
    static final String TAG_RECORDS = "historical-records";
    static final String TAG_RECORD = "historical-record";

    private final ActivityChooserModel model;

    HistoryLoader(ActivityChooserModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        // Records are parsed into a local list first, so the lock isn't held during file I/O.
        List<HistoricalRecord> read = new ArrayList<>();
        try (InputStream in = model.mContext.openFileInput(model.mHistoryFileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && TAG_RECORD.equals(parser.getName())) {
                    read.add(new HistoricalRecord(
                            ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
                            Long.parseLong(parser.getAttributeValue(null, "time")),
                            Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                }
            }
        } catch (FileNotFoundException e) {
            return; // no history yet
        } catch (XmlPullParserException | IOException e) {
            Log.e(ActivityChooserModel.LOG_TAG, "Unreadable history file " + model.mHistoryFileName, e);
            return;
        }
        synchronized (model.mInstanceLock) {
            // Read records come first, and the LinkedHashSet keeps that order while dropping any
            // record already held; e.g. 3 read plus 5 held, 2 of them shared, gives 6.
            Set<HistoricalRecord> merged = new LinkedHashSet<>(read);
            merged.addAll(model.mHistoricalRecords);
            // An unchanged size means the file added nothing new, so the clear, trim and sort are
            // all skipped.
            if (merged.size() == model.mHistoricalRecords.size()) {
                return;
            }
            model.mHistoricalRecords.clear();
            model.mHistoricalRecords.addAll(merged);
        }
        // Trimming takes the lock because other threads touch the records; sortActivities is
        // called only after the lock is released.
        model.mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (model.mInstanceLock) {
                    model.trimHistoricalRecords();
                }
                model.sortActivities();
            }
        });
    }
}
