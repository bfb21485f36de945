package com.lorvotor.shareplus.logic;

import com.lorvotor.shareplus.field.SiteWrapper;
import com.lorvotor.shareplus.field.ViewItem;

import java.util.List;

/**
 * Lists the child items of a site.
 */
public interface ChildItemLister {

    /**
     * Lists all the children of the given site
     * @param host A {@link SiteWrapper} representing the web site to list the
     * children of
     * @return A list of children in {@link ViewItem} objects.
     */
    List<ViewItem> listChildren(SiteWrapper host);
}
