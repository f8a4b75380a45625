/*
 * Simulates a user's input on a screen, then calls Start.run so the looper, dialogs and any
 * started services finish before the test looks. Clicks, row taps and menu choices go through the
 * same view and window calls the framework uses. contextMenu and trackInfo work through the latest
 * AlertDialog from ShadowDialog. restoredWhileGettingTrackInfo recreates a screen from a
 * saved-state bundle built by hand. The remaining helpers read texts, icons and the last share
 * intent for assertions.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on a screen, each followed by the system's part (Start). */
final class User {
    /**
     * Static helpers only; no instances.
     */
    private User() {
    }

    /**
     * findViewById gives null for an id the screen lacks, and the click then throws
     * NullPointerException.
     */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Start.run();
    }

    static void tapRow(ListActivity screen, int row) {
        ListView list = screen.getListView();
        // getChildAt counts visible children, so row is both the position and the child index only
        // while the list is scrolled to its top.
        list.performItemClick(list.getChildAt(row), row, row);
        Start.run();
    }

    /** Selects an options menu item as the menu key and the bar do: through the window's options panel. */
    static void menu(Activity screen, int id) {
        // Flags 0: the panel handles the item id as a menu selection would.
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        Start.run();
    }

    /** Long-presses a row and taps the context menu entry with that title; false when it isn't offered. */
    static boolean contextMenu(ListActivity screen, int row, int title) {
        ListView list = screen.getListView();
        // setSelection scrolls the row into view, but its view exists only after the next layout
        // pass.
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame, so the row is laid out
        // Child views are counted from the first visible position, so the row's index is shifted
        // by it.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        // The context menu is expected to be the latest dialog, shown as an AlertDialog list;
        // anything else throws ClassCastException.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches on the shown text against the resource string, so the entry's place in the
            // menu does not matter.
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
                Start.run();
                return true;
            }
        }
        // Closes the menu so that a later dialog lookup does not find it still open.
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    /** Opens a row's track info, waits for its dialog and closes it with OK; gives the dialog's views. */
    static View trackInfo(ListActivity screen, int row) throws InterruptedException {
        assertTrue(contextMenu(screen, row, R.string.audio_context_menu_track_info));
        // The info dialog appears only after its loader finishes. The wait ends once the latest
        // dialog is showing and holds the title view, or after 10 s, which fails the assertion.
        assertTrue(Start.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog info = ShadowDialog.getLatestDialog();
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run();
        // Android prepares a managed dialog on every show; Robolectric only when it creates it: drop it for the next.
        screen.removeDialog(2);
        return info.getWindow().getDecorView();
    }

    /** Brings the screen back as the system does, with its "getting track info" dialog for the track (or none). */
    static void restoredWhileGettingTrackInfo(Class<? extends Activity> screen, AudioItem track) {
        Bundle dialogs = new Bundle();
        // These keys follow Activity's saved managed-dialog state, so restoring recreates dialog 3
        // with an empty saved bundle.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        // The track to restore under "GettingTrackInfo"; a null track restores the dialog with no
        // track.
        state.putParcelable("GettingTrackInfo", track);
        // setup passes the bundle to onCreate and to restoring instance state. The activity is not
        // returned; tests read it through the dialogs it shows.
        Robolectric.buildActivity(screen).setup(state);
        Start.run();
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws NullPointerException for a missing id and ClassCastException for a view that is
        // not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The text of the share the screen last sent. */
    static String sharedText(Activity screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call gives
        // the next started activity or null. With none started, the next line throws
        // NullPointerException.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
