package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.Sized;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.utils.ResourceStrings;

import java.util.List;

/**
 * Base presenter class for displaying search results on 'GridView'.
 * 
 */
public abstract class BaseSearchPresenter<T extends Sized> extends SearchController {

    /**
     * Read from the sync service once, at construction. The adapter is built from the same list.
     */
    private List<SiteSettings> sites;
    private StickyHeaderGridAdapter<T> adapter;

    /**
     * Constructor
     * @param callback
     * @param context
     */
    public BaseSearchPresenter(SearchListener callback, CommandContext context) {
        super(callback, context);
        sites = ServiceLocator.getSyncService().getSites();
        adapter = new StickyHeaderGridAdapter<T>(context.getContext(), sites);
    }

    /**
     * Returns the Adapter instance for the presenter.
     * @return adapter
     */
    public final StickyHeaderGridAdapter<T> getAdapter() {
        return adapter;
    }

    /**
     * Convenience method to get the search started flag.
     * @return started
     */
    public final boolean hasStarted() {
        // True once the state has left INITIAL. cancelSearch can return a search to INITIAL, and
        // then this is false again.
        return !isInState(SearchState.INITIAL);
    }

    /**
     * Returns the list of sites currently under search.
     * @return sites
     */
    public final List<SiteSettings> getSites() {
        return sites;
    }

    /**
     * Gets the screen title for the fragment.
     * @return title
     */
    @Override
    public final String getTitle() {

        String queryText = getQueryText();
        // Only a null query gives the plain search title. An empty string still gets the formatted
        // title.
        String title = queryText == null
                                ? ResourceStrings.getString2(R.string.action_search, new Object[0])
                                : ResourceStrings.getString2(R.string.search_title, new Object[]{queryText});

        return title;
    }

    /**
     * Clears the current results.
     */
    @Override
    protected final void resetResults() {
        // Empties every section, including the site headers built from the site list.
        getAdapter().clearAllSections();
    }

    abstract void onSiteOpened(SiteSettings site);
}
