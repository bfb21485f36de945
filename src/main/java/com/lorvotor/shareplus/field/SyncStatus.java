/*
 * Sync states with integer codes 1 to 8 in declaration order, which fromCode depends on.
 * mostSevere combines two statuses by the rank from priorityOf, and isFailure groups Conflict and
 * Error.
 */
package com.lorvotor.shareplus.field;

public enum SyncStatus {
    /**
     * Waiting in queue for file upload or download
     */
    WaitingFile(1),

    /**
     * Pending changes
     */
    Pending(2),

    /**
     * Processing changes
     */
    Processing(3),

    /**
     * Finished processing
     */
    Finished(4),

    /**
     * Conflict synchronizing changes
     */
    Conflict(5),

    /**
     * Error
     */
    Error(6),

    /**
     * Canceled
     */
    Canceled(7),
    
    /**
     * Waiting for required fields
     */
    WaitingForRequiredFields(8);

    private final int code;

    SyncStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static final boolean isFailure(SyncStatus listItem) {
        return listItem == Conflict || listItem == Error;
    }

    public static SyncStatus fromCode(int code) {
        // Codes outside 1-8 throw ArrayIndexOutOfBoundsException; e.g. code 3 gives ALL[2],
        // Processing.
        return ALL[code - 1];
    }

    private static final SyncStatus[] ALL = SyncStatus.values();

    /**
     * Ranks: null, Finished and Canceled 0; the three waiting states 1; Error and Conflict 2;
     * Processing 3.
     */
    private static int priorityOf(SyncStatus s) {
        int p = 0;
        if (s != null) {
            switch(s) {
                case Pending:
                case WaitingFile:
                    p = 1;
                    break;
                case WaitingForRequiredFields:
                    p = 1;
                    break;
                case Error:
                case Conflict:
                    p = 2;
                    break;
                case Processing:
                    p = 3;
            }
        }

        return p;
    }

    public static SyncStatus mostSevere(SyncStatus status1, SyncStatus status2) {
        // Ties go to status2; e.g. Error against Processing gives Processing, since 3 beats 2.
        return priorityOf(status1) <= priorityOf(status2) ? status2 : status1;
    }
}
