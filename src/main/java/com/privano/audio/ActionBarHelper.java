package com.privano.audio;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** The app's glue over ActionBarSherlock's action bar and menus. */
final class ActionBarHelper {

    /** The parent activity declared in the manifest, or null when none is. */
    static String getParentActivityName(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return info.parentActivityName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
