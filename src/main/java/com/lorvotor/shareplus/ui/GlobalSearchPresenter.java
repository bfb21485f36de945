/*
 * Runs an offline search across every site the sync service lists and fills the sticky-header grid
 * adapter inherited from BaseSearchPresenter with the results. A new query goes through
 * performSearch; onResultsReady creates a background task, marks the state SEARCHING, clears the
 * old sections and executes it, and on success the returned SectionCache replaces the adapter's
 * sections and the state becomes RESULTS. The searchTask field is the handle that clearResults and
 * cancelSearch use to cancel work. Clicks either open a single item or start a search scoped to
 * one site through the command registry.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;

import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SiteItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.SearchCommand;
import com.lorvotor.shareplus.ui.util.ItemOpener;

import java.util.List;

/**
 * All site search presenter.
 * 
 */
public class GlobalSearchPresenter extends BaseSearchPresenter<SiteItem> {

    /**
     * Running background search. Null before the first search and after clearResults; it is not
     * cleared on success.
     */
    private AsyncOperation<Void, Void, SectionCache> searchTask;

    /**
     * Constructor
     * @param context
     * @param callback
     * @param act
     * @param queryText
     */
    public GlobalSearchPresenter(CommandContext context, SearchListener callback, Context act, String queryText) {
        super(callback, context);
        // Stored so that getTitle and the background task read the same query.
        setQueryText(queryText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void refresh() {
        if (hasNewQuery()) {
            performSearch();
        } else if (isInState(SearchState.SEARCHING) && searchTask == null) {
            // Reached after clearResults dropped the task but left the state SEARCHING, as
            // GlobalSearchResultsFragment.refresh does, so the search is restarted rather than
            // left hanging.
            onResultsReady();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onResultsReady() {
        SharePlusApplication.getUtilsManager().sendEvent("Search", "Global Search", "Offline Search");

        // Perform Global Search search across all resources
        searchTask = createSearchTask();
        // The state is set before execute so that hasStarted is already true while the task runs.
        setState(SearchState.SEARCHING);
        // Old sections are removed first so stale results are not shown beside the new search.
        getAdapter().clearAllSections();
        searchTask.execute(new Void[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void clearResults() {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void cancelSearch() {
        clearResults();

        // Only an unfinished search falls back to INITIAL; a presenter in RESULTS keeps its
        // results.
        if (isInState(SearchState.SEARCHING)) {
            setState(SearchState.INITIAL);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onResultClicked(int position) {

        StickyHeaderGridAdapter<SiteItem> adapter = getAdapter();
        int viewType = adapter.getItemViewType(position);
        if (viewType == 0) {
            // This is a list item, open the item at the position.
            SiteItem si = (SiteItem) adapter.getItemAt(position);
            ItemOpener.openItem(si.getItemId(), si.getTitle(), getNavigator());
        } else if (viewType == 3) {
            SiteSettings site = adapter.getSectionAt(position);
            openSite(site);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onSiteOpened(SiteSettings site) {
        // Nothing to do for the offline search.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean isOnlineSearch() {
        return false;
    }

    private AsyncOperation<Void, Void, SectionCache> createSearchTask() {

        // Create the task with context that searches across all resources
        return new AsyncOperation<Void, Void, SectionCache>() {

            @Override
            protected SectionCache runOperation(SyncMode mode, Void... dummy) {
                List<SiteSettings> sites = getSites();
                DataManager syncService = ServiceLocator.getSyncService();
                // Every listed site is searched with the current query; the last argument is
                // passed through unchanged.
                return syncService.searchSites(sites, getQueryText(), 3);
            }

            @Override
            protected void onSuccess(SectionCache sectionCache) {
                // The whole adapter is replaced in one step, then RESULTS is set so hasStarted
                // stays true.
                getAdapter().setAllSections(sectionCache);
                setState(SearchState.RESULTS);
            }
        };
    }

    private void openSite(SiteSettings site) {

        SearchCommand command = (SearchCommand)CommandRegistry.getInstance()
                .create(CommandType.Search);

        // Re-runs the same query scoped to the chosen site, converted to a SiteLibrary.
        command.search(getNavigator(), SiteLibrary.fromSourceItem(site), getQueryText(), 2);
    }
}
