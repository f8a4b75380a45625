/*
 * Checks the launcher's last row, which shows the store link. tapStoreEntry launches the Launcher,
 * confirms that row's text, clicks it and returns the intent of the activity it started. With an
 * activity registered for the market link, that intent carries the link; with none, it carries the
 * web address.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Intent tapStoreEntry() {
        Launcher launcher = Start.launch(Launcher.class);
        ListView list = launcher.getListView();
        // The store entry is expected as the last row.
        int last = list.getCount() - 1;
        assertEquals(launcher.getString(R.string.store_link), list.getItemAtPosition(last));
        list.performItemClick(null, last, last);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void storeEntryOpensTheStoreLink() {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privano.audio"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registering an activity for storeIntent lets the package manager resolve it. This is the
        // only setup that separates this test from the web fallback below.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(storeIntent, store);

        assertEquals(storeIntent.getData(), tapStoreEntry().getData());
    }

    @Test
    public void storeEntryFallsBackToTheWebAddress() {
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.privano.audio"), tapStoreEntry().getData());
    }
}
