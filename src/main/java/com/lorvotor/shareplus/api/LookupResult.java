/*
 * Outcome of DataManager.fetchLookup: a status, an optional message and an optional ColumnInfo
 * item, all set once by the constructors and never changed. Every constructor ends in the
 * three-argument one, which stores the values as given.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.ColumnInfo;

public final class LookupResult {
    public enum ResultStatus {
        NOT_FOUND, FOUND, SITE_NOT_FOUND, UNKNOWN_OBJECT_TYPE
    }
    
    private LookupResult.ResultStatus status;
    private String message;
    private ColumnInfo item;
    
    /**
     * Leaves both message and item null, so getItem returns null for statuses such as
     * SITE_NOT_FOUND.
     */
    public LookupResult(LookupResult.ResultStatus status) {
        this(status, null);
    }
    
    public LookupResult(ColumnInfo item) {
        // Derives the status from the item: a non-null item gives FOUND, null gives NOT_FOUND, and
        // the message stays null.
        this(item != null ? LookupResult.ResultStatus.FOUND : LookupResult.ResultStatus.NOT_FOUND, null, item);
    }

    public LookupResult(LookupResult.ResultStatus status, String message) {
        this(status, message, null);
    }

    public LookupResult(LookupResult.ResultStatus status, String message, ColumnInfo item) {
        this.status = status;
        this.message = message;
        this.item = item;
    }

    public LookupResult.ResultStatus getStatus() {
        return status;
    }

    public ColumnInfo getItem() {
        return item;
    }

    public String getMessage() {
        return message;
    }
    
}
