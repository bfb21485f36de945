/*
 * Hosts one tab of a search across all sites. The onlineSearch flag stored by newInstance picks an
 * OnlineSearchPresenter or a GlobalSearchPresenter, which is created once in onCreateContent and
 * kept while the view is rebuilt. createView inflates the grid, binds the presenter's adapter and
 * click listener, sets the hint's visibility and calls refresh to start or restore the search.
 * SearchFragment drives the tab through onTabSelected, search and refresh. Errors from the
 * presenter come back through SearchResultCallback and are shown as dialogs.
 */
package com.lorvotor.shareplus.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.Sized;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.ui.util.SearchHintView;
import com.lorvotor.utils.ResourceStrings;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * Displays the results of a search across all sites, either online or offline.
 */
public final class GlobalSearchResultsFragment<T extends Sized>
                                    extends BaseContentFragment<GlobalSearchResultsFragment.ResultsViewHolder>
                                    implements SearchResultCallback, SearchFragment.SearchModeListener,
                                    SearchFragment.SearchQueryListener {

    /**
     * Raw BaseSearchPresenter cast to T, since both concrete presenters are built without knowing
     * T.
     */
    private BaseSearchPresenter<T> presenter;

    public GlobalSearchResultsFragment() {
        super("Global Search Results", false);
    }

    /**
     * Create a new instance of the fragment, with the specified query text.
     * @param onlineSearch whether the search runs online
     * @param queryText search text
     * @return fragment
     */
    public static GlobalSearchResultsFragment newInstance(boolean onlineSearch, String queryText) {
        // Query and mode go into the arguments bundle rather than fields, so onCreateContent can
        // read them back after the fragment is recreated.
        GlobalSearchResultsFragment f = new GlobalSearchResultsFragment();

        Bundle args = new Bundle();
        args.putString("queryText", queryText);
        args.putBoolean("onlineSearch", onlineSearch);
        f.setArguments(args);

        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreateContent(Bundle savedInstanceState) {

        Bundle args = getArguments();
        String queryText = args.getString("queryText");
        boolean onlineSearch = args.getBoolean("onlineSearch");

        // An existing presenter is reused, so its adapter, query and state survive a view rebuild.
        if (presenter == null) {
            if (onlineSearch) {
                // The cast passes through the raw type because the concrete presenter's item type
                // does not match T at compile time.
                presenter = (BaseSearchPresenter<T>) (BaseSearchPresenter) new OnlineSearchPresenter(getController(), this, getActivity(), queryText);
            } else {
                presenter = (BaseSearchPresenter<T>) (BaseSearchPresenter) new GlobalSearchPresenter(getController(), this, getActivity(), queryText);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTabSelected(boolean selected) {
        if (presenter != null) {
            presenter.setActive(selected);

            // viewHolder is null until inflateViews runs, and createView calls refresh itself, so
            // a refresh here only happens once the grid exists.
            if (selected && viewHolder != null) {
                presenter.refresh();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflateViews(inflater, container);
    }

    private View inflateViews(LayoutInflater inflater, ViewGroup container) {

        viewHolder = new ResultsViewHolder();
        viewHolder.container = (ViewGroup) inflater.inflate(R.layout.search_allsites_results, container, false);
        viewHolder.gridView = (StickyGridHeadersGridView) viewHolder.container.findViewById(R.id.grid);
        viewHolder.hintView = (SearchHintView) viewHolder.container.findViewById(R.id.messageLayout);

        TextView hintText = (TextView) viewHolder.container.findViewById(R.id.search_hint_text);
        hintText.setText(getString(R.string.global_search_hint));

        // The grid shows the presenter's adapter directly, so the presenter's updates to its
        // sections show up in the grid.
        viewHolder.gridView.setAdapter(presenter.getAdapter());

        // Show the empty search hint, this needs to be controlled when the results are displayed
        if (presenter.hasStarted()) {
            // The hint is hidden once the presenter has left INITIAL, so a rebuilt view after a
            // search does not show it again.
            viewHolder.hintView.setVisibility(View.GONE);
        } else {
            viewHolder.hintView.setVisibility(View.VISIBLE);
        }

        // The presenter itself handles grid clicks.
        viewHolder.gridView.setOnItemClickListener(presenter);

        // At this point we have a presenter and its adapter, so kick off the search
        presenter.refresh();

        return viewHolder.container;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getScreenTitle() {
        // Used before onCreateContent has created a presenter.
        return presenter == null ? ResourceStrings.getString2(R.string.action_search, new Object[0]) : presenter.getTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroyViewCleanup() {
        if (presenter != null) {
            // Cancelling when the view goes away stops the task from writing into an adapter with
            // no grid; a search that had not finished returns to INITIAL.
            presenter.cancelSearch();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(DataManagerException ex, final SiteSettings site) {
        Dialogs.showError(getActivity(), ex, new ClickAction() {
            @Override
            public void onAction() {
                // The dialog action hands the failing site back to the presenter;
                // GlobalSearchPresenter ignores it.
                presenter.onSiteOpened(site);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showMessage(ErrorType errorType, String message, SiteSettings site) {
        Dialogs.showErrorAlert(getActivity(), message, 0, errorType, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchStarted() {
        refreshTitle();
        // Starting a search also hides the hint, the same step as a reset.
        onSearchReset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchReset() {
        if (viewHolder != null) {
            viewHolder.hintView.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void search(String query, boolean queryChanged) {
        // No null check: SearchFragment calls this only after the child fragments are created.
        presenter.setQuery(query, queryChanged);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        if (presenter != null) {
            // Only cancels the running task; the state is kept, so a later refresh can restart a
            // search left in SEARCHING.
            presenter.clearResults();
        }
    }

    /**
     * Custom ViewHolder class to cache ui elements.
     * 
     */
    public static class ResultsViewHolder extends ResponsiveListFragment.ListViewHolder {

        private ViewGroup container;
        private StickyGridHeadersGridView gridView;
        private SearchHintView hintView;
    }
}
