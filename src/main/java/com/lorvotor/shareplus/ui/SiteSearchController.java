package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.utils.ResourceStrings;

/**
 * Defines common implementation for web or local site search
 */
public abstract class SiteSearchController extends SearchController
{
    private SiteLibrary site;

    /**
     * @param host UI host for controlling results
     * @param navigator Navigator used for switching views
     * @param site Site to by searched
     */
    public SiteSearchController(SearchController.SearchListener host,
        CommandContext navigator, SiteLibrary site)
    {
        super(host, navigator);

        this.site = site;
    }

    /**
     * @return Active site
     */
    protected final SiteLibrary getSite()
    {
        return site;
    }

    /**
     * A null query gives the generic search title, while an empty string still uses the query
     * formats. Without a site the title omits the site name.
     */
    @Override
    public final String getTitle()
    {
        String queryText = getQueryText();

        if (queryText == null )
        {
            return ResourceStrings.getString2(R.string.action_search);
        }

        return (site != null)
            ? ResourceStrings.getString2(R.string.search_within_title,
                queryText, site.getLabel2())
            : ResourceStrings.getString2(R.string.search_title, queryText);
    }
}
