package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.billing.BillingHelper;
import com.billing.PurchaseListener;
import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.util.SubscriptionPanelView;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * Search fragment with online and offline tabs that display results within a {@link SiteLibrary}
 * or across all sites.
 *
 */
public final class SearchFragment extends BaseContentFragment<SearchFragment.SearchTabsViewHolder>
        implements PurchaseListener {

    /**
     * A null source, together with more than one site, makes this a search across all sites.
     */
    private SiteLibrary searchSource;
    private String queryText;
    private String pendingQuery;
    private boolean autoExpand;
    /**
     * 0 means no mode was requested, 1 means online and 2 means offline. After setSearchMode it is
     * never 0 again.
     */
    private int searchMode;
    /**
     * Built once and reused when the view is rebuilt. Index 0 is the online tab and index 1 the
     * offline tab.
     */
    private List<Fragment> fragments;
    private SearchPagerAdapter pagerAdapter;

    /**
     * Creates new instance of SearchFragment.
     * @param searchSource {@link SiteLibrary}
     * @param queryText search text
     * @param searchMode search mode
     * @return fragment
     */
    public static SearchFragment newInstance(SiteLibrary searchSource, String queryText, int searchMode) {
        SearchFragment f = new SearchFragment();
        f.setSearchSource(searchSource);

        Bundle args = new Bundle();
        args.putString("queryText", queryText);
        args.putInt("searchMode", searchMode);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        Bundle args = getArguments();
        queryText = args.getString("queryText");
        // With no initial query, the search field opens by itself on the first menu creation.
        autoExpand = queryText == null;
        searchMode = args.getInt("searchMode");

        // The search view must retain the pending query value
        pendingQuery = queryText;
    }

    /**
     * Sets the source for the search which is {@link SiteLibrary}
     * @param value {@link SiteLibrary}
     */
    public void setSearchSource(SiteLibrary value) {
        searchSource = value;
    }

    public SearchFragment() {
        super("Search", true);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Load pager from layout resource
        viewHolder = new SearchTabsViewHolder();
        viewHolder.root = (ViewGroup) inflater.inflate(R.layout.search_pager, container, false);
        viewHolder.viewPager = (ViewPager)viewHolder.root.findViewById(R.id.pager);

        // The billing listener and subscription panel exist only for single-site search.
        // updateSubscriptionPanel returns early for global search, where subscriptionPanel stays
        // unset.
        if (!isGlobalSearch()) {
            // Setup billing helper
            if (LicenseChecker.getInstance().isNotEnterprise()) {
                BillingHelper pm = BillingHelper.getInstance();
                pm.addListener(this);
            }

            viewHolder.subscriptionPanel = (SubscriptionPanelView)viewHolder.root.findViewById(R.id.subscription_panel);
            viewHolder.subscriptionPanel.setupBannerAction(getController());
        }

        // Default to online search if connected, unless a mode was requested explicitly
        setSearchMode(searchMode == 0 ? ConnectivityMonitor.getInstance().isConnected() : searchMode == 1);

        // Existing tab fragments are kept so their presenters and results survive the view being
        // rebuilt.
        if (fragments == null) {
            fragments = createFragments();
        }

        // Set the adapter that will create the individual tabs
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), fragments);
        viewHolder.viewPager.setAdapter(pagerAdapter);

        viewHolder.tabHost = (SearchTab)viewHolder.root.findViewById(android.R.id.tabhost);
        viewHolder.tabHost.setup();

        TabHost.TabSpec onlineSpec = viewHolder.tabHost.newTabSpec("online");
        TabHost.TabSpec offlineSpec = viewHolder.tabHost.newTabSpec("offline");

        // Both tabs point at the shared tabcontent, so the tab host only draws the indicators and
        // the pager shows the pages.
        onlineSpec.setContent(android.R.id.tabcontent);
        offlineSpec.setContent(android.R.id.tabcontent);
        onlineSpec.setIndicator(getString(R.string.search_on_sharepoint));
        offlineSpec.setIndicator(getString(R.string.search_on_device));
        // Online is added first so tab index 0 matches fragment 0 and setSearchMode(index == 0).
        viewHolder.tabHost.addTab(onlineSpec);
        viewHolder.tabHost.addTab(offlineSpec);

        // Setup listener to handle tab switching on the host
        viewHolder.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The listener can still fire when no view holder exists, so that case is skipped.
                if (viewHolder != null) {
                    int tabIndex = viewHolder.tabHost.getCurrentTab();

                    // Set search mode to online if tabIndex is zero, and offline otherwise
                    setSearchMode(tabIndex == 0);

                    // No sliding is required here. This code is called after the tab change
                    // event has been completed. But, we need to switch to the cooresponding
                    // page as well.
                    viewHolder.viewPager.setCurrentItem(tabIndex);
                }
            }
        });

        viewHolder.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Ensure the Search resource title is updated on page change.
                refreshTitle();
                // Page 0 is online and page 1 is offline, the same mapping as the tabs.
                setSearchMode(position == 0);
                // Tells the page that just left view to clear its results.
                refreshOtherTab();

                // Keep the tab host in sync with the pager
                viewHolder.tabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Runs on every scroll step. notifyTabs reads the tab host's current tab, not the
                // pager offset.
                notifyTabs();
            }
        });

        // Size and style the tab indicators
        TabWidget tabWidget = viewHolder.tabHost.getTabWidget();
        int tabCount = tabWidget.getChildCount();
        Resources res = getActivity().getResources();
        int tabHeight = res.getDimensionPixelSize(R.dimen.tabs_height);
        for (int i = 0; i < tabCount; i++) {
            View tabView = tabWidget.getChildAt(i);
            tabView.getLayoutParams().height = tabHeight;
            TextView title = (TextView) tabView.findViewById(android.R.id.title);
            // Only indicators that have the default title view are restyled.
            if (title != null) {
                tabView.setBackgroundResource(R.drawable.tab_indicator_selector);
                title.setGravity(Gravity.CENTER);
                title.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                title.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Refresh the fragment title once the view has been laid out.
        viewHolder.root.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable runs later, so the null check on getActivity() guards a refresh after
                // that has changed.
                if (getActivity() != null) {
                    refreshTitle();
                }
            }
        });

        return viewHolder.root;
    }

    private void setSearchMode(boolean onlineSearch) {
        // Example: tab 0 gives 1 (online) and tab 1 gives 2 (offline).
        searchMode = onlineSearch ? 1 : 2;
    }

    private boolean isGlobalSearch() {
        // Global only when no source was given and more than one site exists. With one or zero
        // sites, it is a search within a single site.
        List<SiteSettings> sites = ServiceLocator.getSyncService().getSites();
        return searchSource == null && sites.size() > 1;
    }

    private List<Fragment> createFragments() {

        SiteLibrary source = null;

        if (searchSource != null) {
            source = searchSource;
        } else {
            // If the user is logged in to a single site library, the context of
            // the search is automatically this resource. If there are multiple libraries
            // available, then the search is global.
            List<SiteSettings> sites = ServiceLocator.getSyncService().getSites();
            // With exactly one site, that site becomes the source. With none, the source stays
            // null and is passed on as null.
            if (sites.size() == 1) {
                source = SiteLibrary.fromSourceItem(sites.get(0));
            }
        }

        List<Fragment> fragments = new ArrayList<Fragment>();

        // The order matters. notifyTabs, getScreenTitle and onResumeTracking all assume online at
        // index 0 and offline at index 1.
        if (!isGlobalSearch()) {
            // The first search result fragment searches the site library on the SharePoint site. The second
            // fragment searches the local cache on demand. This logic helps manage the sequencing of the tabs
            // and the results displayed on them so they can be updated interchangeably.
            fragments.add(SearchResultsFragment.newInstance(source, queryText, true));
            fragments.add(SearchResultsFragment.newInstance(source, queryText, false));
        } else {
            fragments.add(GlobalSearchResultsFragment.newInstance(true, queryText));
            fragments.add(GlobalSearchResultsFragment.newInstance(false, queryText));
        }

        return fragments;
    }

    @Override
    protected String getScreenTitle() {

        String title;

        if (viewHolder == null) {
            title = ResourceStrings.getString2(R.string.action_search, new Object[0]);
        } else {
            int tabIndex = viewHolder.viewPager.getCurrentItem();
            // The title comes from the fragment whose index matches the current pager item.
            BaseContentFragment fragment = (BaseContentFragment)fragments.get(tabIndex);
            title = fragment.getScreenTitle();
        }

        return title;
    }

    private void setPendingQuery(String query) {
        pendingQuery = query;
    }

    @Override
    public void onCreateMenuItems(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search, menu);

        final MenuItem searchItem = menu.findItem(R.id.search_results);
        final SearchView searchView = (SearchView) searchItem.getActionView()
                .findViewById(R.id.search);

        // Restore the pending query when the search view is expanded.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchView.requestFocus();

                // Restore the previous search text if the search text field is empty
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(searchView.getQuery().toString())) {
                            searchView.setQuery(pendingQuery, false);
                        }
                    }
                });

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Return true here to allow the collapse action on the ActionView
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Kept for restoring the field on expand, for the subscription panel and for
                // re-running the search after a purchase.
                setPendingQuery(query);
                searchView.clearFocus();
                searchItem.collapseActionView();
                // A submit passes queryChanged as false. Only onPurchased passes true.
                searchFragments(query, false);

                updateSubscriptionPanel();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Return false to allow the flow to continue as default
                return false;
            }
        });

        if (autoExpand) {
            // Reset so later menu rebuilds do not expand the field again.
            autoExpand = false;
            searchItem.expandActionView();
        }

        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) queryText)) {
            searchView.setQuery(queryText, false);
        }

        refreshTitle();
    }

    private void refreshOtherTab() {
        int tabIndex = viewHolder.viewPager.getCurrentItem();
        // With two tabs, 0 maps to 1 and 1 maps to 0.
        int otherIndex = (tabIndex + 1) % 2;

        Fragment fragment = pagerAdapter.getFragment(otherIndex);

        // The pager adapter may have no fragment for that page, and instanceof is false for null.
        if (fragment instanceof SearchQueryListener) {
            ((SearchQueryListener)fragment).refresh();
        }
    }

    private void searchFragments(String query, boolean queryChanged) {
        // Every tab receives the query, including the one not shown, so switching tabs shows
        // results for the same text.
        for(Fragment fragment : fragments) {
            if(fragment instanceof SearchQueryListener) {
                ((SearchQueryListener)fragment).search(query, queryChanged);
            }
        }
    }

    @Override
    protected void onResumeTracking() {
        // onStopped drops the adapter, so it is rebuilt here when resuming.
        if (pagerAdapter == null) {
            pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), fragments);
            viewHolder.viewPager.setAdapter(pagerAdapter);
        }

        // 1 (online) selects page 0. Any other mode selects page 1.
        int position = searchMode == 1 ? 0 : 1;
        viewHolder.tabHost.setCurrentTab(position);
        viewHolder.viewPager.setCurrentItem(position);

        updateSubscriptionPanel();
    }

    @Override
    protected void onStopped() {
        // Detaches the pages while stopped. A null pagerAdapter marks that onResumeTracking must
        // rebuild it.
        viewHolder.viewPager.setAdapter(null);
        pagerAdapter = null;

        // Hide the software keyboard, using the window token of the fragment's view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the fragment's view so the keyboard is hidden for this window.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void updateSubscriptionPanel() {
        if (isGlobalSearch()) {
            return;
        }

        // The panel shows only when a query has been entered and the license is free. Otherwise it
        // is hidden.
        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) pendingQuery) && LicenseChecker.getInstance().isFree()) {
            viewHolder.subscriptionPanel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subscriptionPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroyViewCleanup() {
        // Removes the listener that createView adds when the license is not enterprise.
        if (LicenseChecker.getInstance().isNotEnterprise()) {
            BillingHelper pm = BillingHelper.getInstance();

            pm.removeListener(this);
        }
    }

    @Override
    public void onPurchased() {
        LicenseChecker checker = LicenseChecker.getInstance();
        checker.setForcedFree(true);

        // queryChanged is true so every tab runs the pending query again.
        searchFragments(pendingQuery, true);
        updateSubscriptionPanel();
    }

    private void notifyTabs() {
        if (viewHolder != null) {
            int tabIndex = viewHolder.tabHost.getCurrentTab();

            // Both list entries are cast. Each fragment in the list must implement
            // SearchModeListener.
            SearchFragment.SearchModeListener listener = (SearchFragment.SearchModeListener)fragments.get(0);
            listener.onTabSelected(tabIndex == 0);

            listener = (SearchFragment.SearchModeListener)fragments.get(1);
            listener.onTabSelected(tabIndex == 1);
        }
    }

    /**
     * Provides an interface that allows updating the query state.
     * 
     */
    public interface SearchQueryListener {
        void search(String query, boolean queryChanged);
        void refresh();
    }

    /**
     * Defines functionality to notify whenever the search mode has changed.
     * 
     */
    public interface SearchModeListener {
        void onTabSelected(boolean onlineSearch);
    }

    /**
     * A viewholder class to cache UI elements for search fragment.
     */
    public static class SearchTabsViewHolder {
        private ViewPager viewPager;
        private SearchTab tabHost;
        private ViewGroup root;
        private SubscriptionPanelView subscriptionPanel;
    }
}
