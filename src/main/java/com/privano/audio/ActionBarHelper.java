/*
 * Static helpers that Audio60990 screens call to configure their ActionBarSherlock bar and shared
 * menu. setupActionBar chooses between a custom title view and the standard title and turns on Up,
 * applyTheme sets the title text, and addMenuItems inflates the common menu. handleMenuItem then
 * routes About to a dialog and Up to the parent activity declared in the manifest, read through
 * the package manager. It returns false when neither item matches, so the caller can handle the
 * item itself.
 */
package com.privano.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/** The app's glue over ActionBarSherlock's action bar and menus: the screens' title, Up and About. */
final class ActionBarHelper {

    /**
     * Private, so the helper cannot be instantiated; every member is static.
     */
    private ActionBarHelper() {
    }

    /** The app's theme. */
    static int getThemeId(Context context) {
        // Reads the theme set on the application element of the manifest, not the calling
        // activity's own theme, and gives 0 when none is declared.
        return context.getApplicationInfo().theme;
    }

    /** A custom title view replaces the standard title; Up shows on the home icon when asked. */
    static void setupActionBar(ActionBar actionBar, boolean customTitle, boolean homeAsUp) {
        // The two flags are always set opposite, so exactly one of the custom view and the
        // standard title shows.
        actionBar.setDisplayShowCustomEnabled(customTitle);
        actionBar.setDisplayShowTitleEnabled(!customTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // The home button is enabled together with the Up caret, so the icon is clickable only
        // when it shows Up; its click then reaches handleMenuItem as android.R.id.home.
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    /** Titles the bar with the screen's name. */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(getAppTitle(activity, themeId));
    }

    /** Shows the bar again when a screen comes back. */
    static void updateActionBar(ActionBar actionBar, int themeId) {
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /** The screen's name, as its manifest label gives it. */
    static String getAppTitle(Activity activity, int themeId) {
        // Activity.getTitle gives the manifest label unless setTitle has changed it; toString
        // turns the CharSequence into a String.
        return activity.getTitle().toString();
    }

    /** Adds the menu every screen shares: About. */
    static void addMenuItems(MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(R.menu.common_menu, menu);
    }

    /** About shows dialog 0; Up (the home icon) returns to the parent screen. */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // showDialog(0) asks the activity's onCreateDialog for id 0, so the About dialog must
            // be built there.
            activity.showDialog(0);
            return true;
        }
        // With no parent declared, the home item is not handled and falls through to return false.
        String parent = getParentActivityName(activity);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // If the parent is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the activities
            // above it instead of stacking a second copy; finish then closes this screen in either
            // case.
            activity.startActivity(new Intent().setClassName(activity, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
            return true;
        }
        return false;
    }

    /** The parent activity declared in the manifest, or null when none is. */
    static String getParentActivityName(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // parentActivityName holds the manifest's parentActivityName attribute and is null
            // when the activity declares none; the field exists from API 16.
            return info.parentActivityName;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown only when this activity's own component cannot be found; that case is treated
            // as having no parent.
            return null;
        }
    }
}
