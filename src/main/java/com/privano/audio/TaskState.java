/*
 * Declares four states with PENDING first, and nothing in the enum enforces the order of moves
 * between them.
 */
package com.privano.audio;

/** The life of a background task, as AsyncTask.Status with a cancelled end. */
enum TaskState {
    PENDING, RUNNING, FINISHED, CANCELLED
}
