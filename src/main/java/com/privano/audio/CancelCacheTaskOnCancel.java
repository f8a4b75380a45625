/*
 * When the getting-track-info dialog is cancelled, stops any running info task with interruption,
 * clears the task and its pending item, then removes the dialog. It does nothing if no task is
 * set.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class CancelCacheTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio61001 audio;

    CancelCacheTaskOnCancel(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        if (this.audio.infoTask != null) {
            this.audio.infoTask.cancel(true);
            this.audio.pendingItem = null;
            this.audio.infoTask = null;
            this.audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
