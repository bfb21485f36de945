/*
 * Offline search within one site's local cache, shown through a cursor adapter set on the host
 * WebHomeView. onResultsReady sets SEARCHING and runs a background query whose row limit depends
 * on the license. On success the task is cleared, and the cursor is either kept and displayed or
 * closed, in which case a no-results message is shown. refresh picks among three cases: a new
 * query goes to performSearch, RESULTS redisplays the kept cursor, and SEARCHING without a task
 * restarts the query. The adapter is created lazily on the first display and reused.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;

import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.util.ItemOpener;

/**
 * Offline search presenter within a single site.
 * 
 */
public class SiteSearchPresenter extends SiteSearchController {

    /**
     * Created on the first displayResults call; null before that, so resetResults checks it.
     */
    private SearchResultsCursorAdapter cursorAdapter;
    private AsyncOperation<Void, Void, Cursor> searchTask;
    /**
     * Last non-empty result; refresh redisplays it in the RESULTS state without querying again.
     */
    private Cursor cursor;

    /**
     * Constructor
     * @param context
     * @param callback
     * @param source
     * @param queryText
     */
    public SiteSearchPresenter(CommandContext context, WebHomeView callback, SiteLibrary source, String queryText) {
        super(callback, context, source);
        setQueryText(queryText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onResultsReady() {
        SharePlusApplication.getUtilsManager().sendEvent("Search", "Search Within Site", "Offline Search");

        // The state is set before execute so the task's completion is what moves it to RESULTS.
        setState(SearchState.SEARCHING);
        searchTask = createSearchTask();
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
    protected final void onResultClicked(int position) {

        // The adapter returns the cursor positioned at the row; null means no row, and the click
        // is ignored.
        Cursor c = (Cursor) cursorAdapter.getItem(position);

        if (c != null) {
            int idIndex = c.getColumnIndex("spID");
            int titleIndex = c.getColumnIndex("title");

            // Column indexes are looked up by name on each click, then the item's id and title are
            // read.
            ItemOpener.openItem(c.getString(idIndex), c.getString(titleIndex), getNavigator());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void refresh() {
        if (hasNewQuery()) {
            performSearch();
        } else if (isInState(SearchState.RESULTS)) {
            // Rebinds the kept cursor, for example when the view was rebuilt after a tab switch.
            displayResults(cursor);
        } else if (isInState(SearchState.SEARCHING) && searchTask == null) {
            onResultsReady();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void cancelSearch() {
        clearResults();

        // Only a search still in progress returns to INITIAL; shown results keep their RESULTS
        // state.
        if (isInState(SearchState.SEARCHING)) {
            setState(SearchState.INITIAL);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void resetResults() {
        if (cursorAdapter != null) {
            // Passing a null cursor empties the list while keeping the current query text on the
            // adapter.
            cursorAdapter.updateCursor((Cursor) null, getQueryText());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean isOnlineSearch() {
        return false;
    }

    private void displayResults(Cursor c) {
        Context context = getNavigator().getContext();
        // The host must be a WebHomeView; the constructor takes one and passes it up as the
        // callback.
        WebHomeView webHome = (WebHomeView)getHost();

        if (cursorAdapter == null) {
            cursorAdapter = new SearchResultsCursorAdapter(context);
        }

        cursorAdapter.updateCursor(c, getQueryText());
        webHome.setListAdapter(cursorAdapter);

        // RESULTS is set here for both fresh and restored results, so refresh takes the redisplay
        // branch next time.
        setState(SearchState.RESULTS);
    }

    private AsyncOperation<Void, Void, Cursor> createSearchTask() {

        // Create the task that searches the local cache of the site
        return new AsyncOperation<Void, Void, Cursor>() {

            @Override
            protected Cursor runOperation(SyncMode mode, Void... dummy) {

                DataManager syncService = ServiceLocator.getSyncService();
                Cursor c;

                // Free licenses are capped by the search_preview_row_limit resource; other
                // licenses pass 5000 as the limit.
                if (LicenseChecker.getInstance().isFree()) {
                    Context context = getNavigator().getContext();
                    Resources res = context.getResources();
                    int maxResults = res.getInteger(R.integer.search_preview_row_limit);
                    c = syncService.searchItems(getSite(), getQueryText(), maxResults);
                } else {
                    c = syncService.searchItems(getSite(), getQueryText(), 5000);
                }

                return c;
            }

            @Override
            protected void onSuccess(Cursor c) {
                // Cleared first, so a later refresh does not see this finished task as still
                // running.
                searchTask = null;
                if (c != null && c.getCount() > 0) {
                    cursor = c;

                    displayResults(c);
                } else {
                    if (c != null) {
                        // An empty cursor is closed here because it is not stored, and nothing
                        // else would release it.
                        c.close();
                    }
                    Context context = getNavigator().getContext();
                    Resources res = context.getResources();
                    // The message resource is parsed as HTML and then reduced to plain text for
                    // showMessage.
                    Spanned msg = Html.fromHtml(res.getString(R.string.query_no_results));

                    ((WebHomeView) getHost()).showMessage(msg.toString());
                }
            }
        };
    }
}
