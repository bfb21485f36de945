package com.lorvotor.shareplus.field;

import java.util.List;

public class PagedResult {
    private int index;
    private String cursor;
    private long totalCount;
    private List<SiteItem> entries;

    public PagedResult(int index, String cursor, long totalCount, List<SiteItem> entries) {
        this.index = index;
        this.cursor = cursor;
        this.totalCount = totalCount;
        this.entries = entries;
    }

    /**
     * The total data set size, which may be larger than the size of the
     * set, 'entries'.
     *
     * @return count of all items in data set
     */
    public final long getTotalCount() {
        return totalCount;
    }

    public final List<SiteItem> getEntries() {
        return entries;
    }

    /**
     * entries must be non-null. Compares the total with this page's size only, e.g. a total of 250
     * with 100 entries gives true.
     */
    public final boolean hasMore() {
        return totalCount > entries.size();
    }
}
