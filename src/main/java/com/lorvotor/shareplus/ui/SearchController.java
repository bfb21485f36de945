package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lorvotor.shareplus.ui.command.CommandContext;

/**
 * Defines base implementation for handling search logic.
 */
public abstract class SearchController
    implements AdapterView.OnItemClickListener
{
    /**
     * Host callbacks fired when a search begins and when pending results are discarded.
     */
    protected interface SearchListener
    {
        void onSearchStarted();

        void onSearchReset();
    }

    /**
     * INITIAL means no search has run for the current query text. hasNewQuery treats it as a
     * pending search.
     */
    protected enum SearchState
    {
        INITIAL, SEARCHING, RESULTS
    }

    private String lastQuery;
    private String queryText;

    private boolean active;

    private CommandContext navigator;
    private SearchListener listener;

    private SearchState state;

    public SearchController(SearchListener listener,
        CommandContext navigator)
    {
        this.listener = listener;
        this.navigator = navigator;

        this.state = SearchState.INITIAL;
    }

    /**
     * @param active Indicates whether the search pane is displayed to the user.
     */
    protected final void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * @return True if search pane is currently active (displayed).
     */
    protected final boolean isActive()
    {
        return active;
    }

    /**
     * @param newState Sets the internal state of search pane.
     */
    protected final void setState(SearchState newState)
    {
        this.state = newState;
    }

    /**
     * @return True if the search pane is currently in the given state.
     */
    protected final boolean isInState(SearchState candidate)
    {
        return candidate.equals(state);
    }

    /**
     * @return Navigator used for switching views.
     */
    protected final CommandContext getNavigator()
    {
        return navigator;
    }

    /**
     * @return The listener notified about the state of the search.
     */
    protected final SearchListener getListener()
    {
        return listener;
    }

    protected final void setQueryText(String query)
    {
        this.queryText = query;
    }

    /**
     * @return The pending query text.
     */
    public final String getQueryText()
    {
        return queryText;
    }

    /**
     * Whether the pane is active and the query text has not been searched
     * yet; if so, the query text is marked as searched.
     * 
     * @return True if there is a new pending search query.
     */
    protected final boolean hasNewQuery()
    {
        // Requires an active pane. A non-INITIAL state also needs query text that is not empty.
        if (active
            && (isInState(SearchState.INITIAL)
                || (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) queryText) && !queryText
                    .equals(lastQuery))))
        {
            lastQuery = queryText;
            return true;
        }

        return false;
    }

    /**
     * Search with specified text.
     * 
     * @param query The new query.
     * @param force Search regardless of query text.
     */
    public final void setQuery(String query, boolean force)
    {
        if (active)
        {
            // online searches and forced searches run even for the same
            // query text
            if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) query)
                && (force || isOnlineSearch() || !query
                    .equalsIgnoreCase(queryText)))
            {
                queryText = query;
                performSearch();
            }
        }
        else
        { // just update and wait for activation
            if (!org.apache.commons.lang3.StringUtils
                .isEmpty((CharSequence) query)
                && !query.equalsIgnoreCase(queryText))
            {
                setState(SearchState.INITIAL);
                resetResults();

                listener.onSearchReset();
            }

            // in any case, reassign the query text
            queryText = query;
        }
    }

    /**
     * Should reset the internal search state so that next invocation could
     * safely start a new search.
     */
    protected abstract void resetResults();

    /**
     * Does the actual search.
     */
    protected final void performSearch()
    {
        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) queryText))
        {
            clearResults();

            listener.onSearchStarted();
            // Marked as searched before onResultsReady, so hasNewQuery run from there sees no
            // pending query.
            lastQuery = queryText;
            onResultsReady();
        }
    }

    /**
     * Called when a list item is clicked.
     */
    @Override
    public final void onItemClick(AdapterView<?> view, View item, int pos,
        long id)
    {
        onResultClicked(pos);
    }

    /**
     * @return A reference to the host UI listener
     */
    protected final SearchListener getHost()
    {
        return getListener();
    }

    /**
     * @return The result title dpending on the type of search.
     */
    protected abstract String getTitle();

    /**
     * Called to cancel the search and clear its results.
     */
    protected abstract void cancelSearch();

    /**
     * @return True the search works in online/remote mode.
     */
    protected abstract boolean isOnlineSearch();

    /**
     * Repeats the search after a failed operation.
     */
    protected final void retry()
    {
        performSearch();
    }

    /**
     * Instructs the controller to update the UI, using the already fetched
     * data.
     */
    protected abstract void refresh();

    /**
     * Once the results of a search have been fetched, this method will display
     * them.
     */
    protected abstract void onResultsReady();

    /**
     * Select the appropriate search item.
     * 
     * @param index Used to access an internal list with results.
     */
    protected abstract void onResultClicked(int index);

    /**
     * Called any time search is reset. Current list of items is cleared or
     * hidden.
     */
    protected abstract void clearResults();
}
