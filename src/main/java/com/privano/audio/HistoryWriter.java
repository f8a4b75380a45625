/*
 * Saves chooser history as XML in the model's private file, overwriting what was there. It
 * snapshots the records under mInstanceLock, then serialises them outside the lock. It uses
 * HistoryLoader's tag names and the same three attributes, so the loader can read the result back.
 */
package com.privano.audio;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes a copy of the model's history records to its history file, the format HistoryLoader reads. */
final class HistoryWriter implements Runnable {
    private final ActivityChooserModel model;

    HistoryWriter(ActivityChooserModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List<HistoricalRecord> records;
        synchronized (model.mInstanceLock) {
            // Copying keeps the lock short and lets other threads change the records while the
            // file is written.
            records = new ArrayList<>(model.mHistoricalRecords);
        }
        try (OutputStream out = model.mContext.openFileOutput(model.mHistoryFileName, Context.MODE_PRIVATE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, HistoryLoader.TAG_RECORDS);
            for (HistoricalRecord record : records) {
                serializer.startTag(null, HistoryLoader.TAG_RECORD);
                serializer.attribute(null, "activity", record.activity.flattenToString());
                // Time and weight are written with String.valueOf, the forms that Long.parseLong
                // and Float.parseFloat in the loader read back.
                serializer.attribute(null, "time", String.valueOf(record.time));
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, HistoryLoader.TAG_RECORD);
            }
            serializer.endTag(null, HistoryLoader.TAG_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told.
            Log.e(ActivityChooserModel.LOG_TAG, "Unwritable history file " + model.mHistoryFileName, e);
        }
    }
}
