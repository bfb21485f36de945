package com.lorvotor.shareplus.logic;

import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteWrapper;

/**
 * Interface for resolving a document from a SharePoint item.
 */
public interface DocumentResolver {

    /**
     * Resolves a document from an item.
     * 
     * @param item The item to be resolved
     * @return The resolved item
     */
    SiteWrapper resolveDocument(SharePointItem item);
}
