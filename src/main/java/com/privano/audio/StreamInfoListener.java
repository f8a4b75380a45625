/*
 * Callback that RemoteInfoTask calls once for each run that completes without being cancelled.
 */
package com.privano.audio;

/**
 * Receives a live stream's status from RemoteInfoTask, on the UI thread; StreamInfo.empty() when
 * the status page could not be read.
 */
interface StreamInfoListener {
    void onStreamInfo(StreamInfo info);
}
