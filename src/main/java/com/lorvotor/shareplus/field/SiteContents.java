package com.lorvotor.shareplus.field;

import java.util.List;

/**
 * A list of sites together with a list of lists.
 */
public final class SiteContents
{
    /**
     *
     * @param views - the sites
     * @param folders - the lists
     */
    public SiteContents(List<SiteLibrary> views, List<SpList> folders)
    {
        // Both lists are kept by reference, so the getters return the caller's own lists.
        this.views = views;
        this.rootFolders = folders;
    }

    public List<SiteLibrary> getViews()
    {
        return this.views;
    }

    public List<SpList> getFolders()
    {
        return this.rootFolders;
    }

    private List<SiteLibrary> views;

    private List<SpList> rootFolders;
}
