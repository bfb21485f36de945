package com.lorvotor.shareplus.logic;

import com.lorvotor.shareplus.field.SharePointItem;

/**
 * Interface for generating document names from list items.
 */
public interface DocumentNamer {

    /**
     * Returns the UI-friendly file name from a list item.
     * 
     * @param item The item to get the name from
     * @return The UI-friendly document name
     */
    String getDisplayName(SharePointItem item);

    /**
     * Returns the source file name from the list item
     * 
     * @param item The list item to get the file name from
     * @return The source file name
     */
    String getSourceName(SharePointItem item);
}
