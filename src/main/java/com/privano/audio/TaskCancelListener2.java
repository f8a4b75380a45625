/*
 * When its dialog is cancelled on an Audio61000 screen, calls cancel(true) on the running
 * trackInfoTask, forgets the pending item and the task, and removes the progress dialog. It does
 * nothing if no task is set.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio61000 audio;

    TaskCancelListener2(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.pendingTrackInfoItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(Audio61000.GETTING_TRACK_INFO_PROGRESS_DIALOG);
        }
    }

}
