package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.ListSyncStatus;

/**
 * Listener notified of filters and named values with a status.
 */
public interface QueryListener {
    /**
     * Adds a filter using the specified <code>StatusEvent</code>.
     * @param f: the <code>StatusEvent</code> used as filter.
     */
    void addFilter(StatusEvent f);
    /**
     * Removes a filter using the specified <code>StatusEvent</code>.
     * @param f: the <code>StatusEvent</code> used to remove the filter.
     */
    void removeFilter(StatusEvent f);
    /**
     * @param name: the name of the value
     * @param status: the status of the value
     */
    void appendValue(String name, ListSyncStatus status);
    /**
     * @param name: the name of the value
     * @param status: the status of the value
     */
    void setValue(String name, ListSyncStatus status);
    /**
     * @param name: the name of the value
     * @param status: the status of the value
     */
    void removeValue(String name, ListSyncStatus status);
}
