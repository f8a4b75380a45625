/*
 * Robolectric test that registers two fake share targets for a text/plain SEND intent. It makes a
 * choice and sets a default through one ActivityChooserModel. It then opens a second model on the
 * same history file and checks that this model orders the targets from the saved history alone.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chooser's history file, written by one model and read back by another on the same file. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChooserModelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call adds one resolvable target for the intent through the shadow package manager, with
     * the activity named as the package plus ".Share".
     */
    private void addActivity(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void historyReadBackSortsByWeight() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        addActivity(share, "com.example.mail");
        addActivity(share, "com.example.chat");
        ActivityChooserModel writer = ActivityChooserModel.getInstance(app, "share_history");
        writer.setIntent(share);
        // Choosing index 0 returns the intent of the first listed target, which is mail before any
        // history exists.
        assertEquals("com.example.mail", writer.chooseActivity(0).getComponent().getPackageName());
        // Making index 1, chat, the default is the history entry the reader below must pick up.
        writer.setDefaultActivity(1);
        assertEquals("com.example.chat", writer.getDefaultActivity().activityInfo.packageName);

        // "share_history.xml" is another model on the same file: its order comes from the file alone.
        ActivityChooserModel reader = ActivityChooserModel.getInstance(app, "share_history.xml");
        reader.setIntent(share);
        // The check is retried through Start.until because the reader is expected to show chat as
        // default only once it has loaded the history file.
        assertTrue(Start.until(() -> reader.getDefaultActivity().activityInfo.packageName.equals("com.example.chat")));
        // Mail is then second in the reader's list, behind the default chat.
        assertEquals("com.example.mail", reader.getActivity(1).activityInfo.packageName);
    }
}
