/*
 * Counter record for totals, reads and errors; all three start at zero, and the setters overwrite
 * rather than add, so callers keep running totals themselves.
 */
package com.lorvotor.shareplus.field;

public class ItemCounts {
    private int totalCount;
    private int readCount;
    private int errorCount;

    public ItemCounts() {
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public final int getReadCount() {
        return readCount;
    }

    public final void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public final int getErrorCount() {
        return errorCount;
    }

    public final void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
