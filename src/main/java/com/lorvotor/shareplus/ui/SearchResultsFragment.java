/*
 * Shows search results for one site and switches the content among four views: a loading/error
 * panel, a hint, a no-results message and the result list. newInstance keeps the site in a field
 * and puts the query and online flag in the arguments. onCreateContent turns these into a search
 * controller once. createContent then builds the views, sends list clicks to the controller and
 * asks it to refresh. Callbacks such as onSearchStarted, setListAdapter, onLoadError and
 * showMessage each decide which of the four views is visible.
 */
package com.lorvotor.shareplus.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.ui.util.SearchHintView;
import com.lorvotor.utils.ResourceStrings;

public final class SearchResultsFragment
    extends ResponsiveListFragment<SearchResultsFragment.SearchResultsViews>
    implements SearchFragment.SearchModeListener, SearchFragment.SearchQueryListener, WebHomeView
{
    private SiteLibrary site;
    /**
     * Created once in onCreateContent and null until then; getScreenTitle, onTabSelected,
     * onDestroyViewCleanup and refresh check for that.
     */
    private SearchController controller2;

    /**
     * Views of the inflated search layout, filled in createContent.
     */
    public static class SearchResultsViews extends
        ResponsiveListFragment.ListViewHolder
    {
        private ViewGroup root;
        private SearchHintView hintView;
        private AsyncOperationView asyncView;
        private TextView noResultsText;
    }

    public static SearchResultsFragment newInstance(
        SiteLibrary library, String queryText, boolean searchOnline)
    {
        SearchResultsFragment sar = new SearchResultsFragment();

        // The site is kept only in a field, not in the arguments bundle.
        sar.setSite(library);

        Bundle args = new Bundle();
        // These keys are read back in onCreateContent.
        args.putBoolean("onlineSearch", searchOnline);
        args.putString("queryText", queryText);

        sar.setArguments(args);

        return sar;
    }

    public SearchResultsFragment()
    {
        super("Search Results", false, false);
    }

    @Override
    protected String getScreenTitle()
    {
        // Before the controller exists, the generic search title is used.
        return controller2 == null
            ? ResourceStrings.getString2(R.string.action_search)
            : controller2.getTitle();
    }

    /**
     * The controller is created once. Later calls keep the existing one and its query state.
     * onlineSearch picks OnlineSiteSearchPresenter, otherwise SiteSearchPresenter.
     */
    @Override
    protected void onCreateContent(Bundle savedInstanceState)
    {
        if (controller2 == null)
        {
            Bundle args = getArguments();

            String query = args.getString("queryText");
            boolean search = args.getBoolean("onlineSearch");

            if (search)
            {
                controller2 = new OnlineSiteSearchPresenter(
                    getController(), this, site, query);
            }
            else
            {
                controller2 = new SiteSearchPresenter(getController(), this, site, query);
            }
        }
    }

    @Override
    public void onTabSelected(boolean selected)
    {
        if (controller2 != null)
        {
            // Tab visibility drives the controller's active flag. That flag decides whether
            // setQuery searches at once or only stores the query for later.
            controller2.setActive(selected);

            // Refreshing needs the views, so it waits until createContent has run.
            if (selected && viewHolder != null)
            {
                controller2.refresh();
            }
        }
    }

    @Override
    public void search(String query, boolean online)
    {
        // The online flag is passed as setQuery's force argument. While active, a forced query
        // searches again even if its text is unchanged; while inactive, the query is only stored.
        // controller2 must already exist, so onCreateContent has to have run.
        controller2.setQuery(query, online);
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container)
    {
        viewHolder = new SearchResultsViews();

        viewHolder.root = (ViewGroup) inflater.inflate(
            R.layout.search_results_view, container, false);
        viewHolder.hintView = (SearchHintView) viewHolder.root
            .findViewById(R.id.messageLayout);
        viewHolder.asyncView = (AsyncOperationView) viewHolder.root
            .findViewById(R.id.async_view);
        viewHolder.noResultsText = (TextView) viewHolder.root
            .findViewById(R.id.no_results_text);
        
        this.setListView((ListView) viewHolder.root.findViewById(android.R.id.list));
        ListView listView = this.getListView();

        // Result taps go to the controller, which hands the position to onResultClicked;
        // controller2 must already be set here.
        listView.setOnItemClickListener(controller2);

        // show info about searching across the site
        String hintText = getResources().getString(R.string.search_in_site_hint, site.getLabel2());
        TextView hintTextView = (TextView) viewHolder.root.findViewById(R.id.search_hint_text);
        hintTextView.setText(hintText);

        // Everything is hidden first, then only the view that fits the current adapter state is
        // shown.
        viewHolder.asyncView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        viewHolder.noResultsText.setVisibility(View.GONE);

        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        // No adapter yet shows the hint, an empty adapter shows the no-results text, and otherwise
        // the list is shown.
        if (adapter == null)
        {
            viewHolder.hintView.setVisibility(View.VISIBLE);
        }
        else if (adapter.getCount() == 0)
        {
            viewHolder.noResultsText.setVisibility(View.VISIBLE);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
        }

        // Lets the controller redraw the views from data it has already fetched.
        controller2.refresh();

        return viewHolder.root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyViewCleanup()
    {
        if (controller2 != null)
        {
            // Stops any running search once the views are torn down.
            controller2.cancelSearch();
        }
    }

    @Override
    public void onSearchStarted()
    {
        // Reuses the reset path to show the loading view, then refreshes the title so it can
        // reflect the new query.
        onSearchReset();
        refreshTitle();
    }

    private void updateVisibility(
        boolean showLoadingView, boolean showHintText, 
        boolean showNoResultsText, boolean showListView)
    {
        // Each flag maps to VISIBLE or GONE; GONE views also give up their layout space.
        viewHolder.asyncView.setVisibility(
            showLoadingView ? View.VISIBLE : View.GONE);

        viewHolder.hintView.setVisibility(
            showHintText ? View.VISIBLE : View.GONE);

        viewHolder.noResultsText.setVisibility(
            showNoResultsText ? View.VISIBLE : View.GONE);

        this.getListView().setVisibility(
            showListView ? View.VISIBLE : View.GONE);
    }

    // ////////////////////////////////////////////////////////////////////
    // Implement SearchListener
    // ////////////////////////////////////////////////////////////////////

    @Override
    public void onSearchReset()
    {
        // viewHolder is null before createContent, so callbacks arriving then change nothing.
        if (viewHolder != null)
        {
            updateVisibility(true, false, false, false);

            viewHolder.asyncView.showLoading();
        }
    }

    @Override
    public void setListAdapter(BaseAdapter adapter)
    {
        if (viewHolder != null)
        {
            updateVisibility(false, false, false, true);

            // Only the first adapter is attached; later calls just show the list with the adapter
            // already in place.
            if (getListAdapter() == null)
            {
                setListAdapter2(adapter);
            }
        }
    }

    @Override
    public void onLoadError(DataManagerException e)
    {
        if (viewHolder != null)
        {
            updateVisibility(true, false, false, false);

            // The error appears in the loading panel with a retry action. Retry reruns the search
            // on the current query text and does nothing if that text is empty.
            viewHolder.asyncView.showException(e, new ClickAction()
            {
                @Override
                public void onAction()
                {
                    if (viewHolder != null)
                    {
                        controller2.retry();
                    }
                }
            });
        }
    }

    @Override
    public void showMessage(String message)
    {
        if (viewHolder != null)
        {
            // A message replaces all other views, for example when there are no results.
            updateVisibility(false, false, true, false);
            viewHolder.noResultsText.setText(message);
        }
    }

    @Override
    public void onRefreshComplete()
    {
        // The cast requires the list's adapter to be a SearchResultsAdapter.
        SearchResultsAdapter adapter = (SearchResultsAdapter) this
            .getListView().getAdapter();
        
        adapter.showProcessing();
    }

    @Override
    public void showErrorDialog(DataManagerException e)
    {
        // The dialog's action calls onRefreshComplete.
        Dialogs.showError(getActivity(), e, new ClickAction()
        {
            @Override
            public void onAction()
            {
                onRefreshComplete();
            }
        });
    }

    private void setSite(SiteLibrary site)
    {
        this.site = site;
    }

    @Override
    public void refresh()
    {
        if (controller2 != null)
        {
            // Refresh here clears the controller's results rather than reloading them.
            controller2.clearResults();
        }
    }
}
