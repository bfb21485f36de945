package com.lorvotor.shareplus.logic;

/**
 * Holds the {@link SyncFolderFilter} for the current application.
 */
public final class SyncFilterHolder {

    private static SyncFilterHolder instance = new SyncFilterHolder();

    /**
     * Returns the singleton SyncFilterHolder instance.
     *
     * @return {@link SyncFilterHolder} The singleton instance.
     */
    public static SyncFilterHolder getInstance () {
        return instance;
    }

    private SyncFilterHolder() {
    }

    /**
     * Null until setFilter is called. The storage scan in SyncFileHelper calls accept on it
     * directly, so it must be set before the first sync call.
     */
    private SyncFolderFilter filter;

    /**
     * Gets the filter.
     * @return {@link SyncFolderFilter} The filter.
     */
    public SyncFolderFilter getFilter() {
        return filter;
    }

    /**
     * Sets the filter.
     * @param filter {@link SyncFolderFilter} The filter.
     */
    public void setFilter (SyncFolderFilter filter) {
        this.filter = filter;
    }
}
