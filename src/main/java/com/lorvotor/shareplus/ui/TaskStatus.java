package com.lorvotor.shareplus.ui;

/**
 * Describes the status for a single task.
 */

enum TaskStatus {

    /**
     * The task has not started yet.
     */
    NotStarted,

    /**
     * The task is in progress.
     */
    InProgress,

    /**
     * The task is done.
     */
    Done,

    /**
     * The task has failed.
     */
    Failed


}
