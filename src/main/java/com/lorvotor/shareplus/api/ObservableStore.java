/*
 * Register or unregister observed SiteLibrary webs, and fetch a list of ErrorDetails for an int
 * index.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.field.SiteLibrary;

import java.util.List;

public interface ObservableStore {
    List<ErrorDetails> getObservers(int index);
    void addObserver(SiteLibrary field);
    void removeObserver(SiteLibrary field);
}
