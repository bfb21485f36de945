package com.lorvotor.shareplus.ui;

/**
 * Lists the transfer states.
 */

public enum TransferState {

    /**
     * The transfer has not been started.
     */
    NotStarted,

    /**
     * The transfer is in progress.
     */
    InProgress,

    /**
     * The transfer has completed successfully.
     */
    Done,

    /**
     * The transfer has failed.
     */
    Failed,

    /**
     * The transfer has been paused.
     */
    Paused,

    /**
     * The transfer is waiting for a retry.
     */
    Retry
}
