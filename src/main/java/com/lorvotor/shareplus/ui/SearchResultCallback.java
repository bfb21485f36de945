package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.SiteSettings;

/**
 * Interface class for managing callbacks while a search is taking place.
 */
public interface SearchResultCallback extends SearchController.SearchListener {

    /**
     * Called when searching a site fails. The site is passed so the receiver can act on that site.
     */
    void onError(DataManagerException ex, SiteSettings site);
    void showMessage(ErrorType errorType, String message, SiteSettings site);
}
