/*
 * Main screen that holds a start-side sidebar, a central content area and an end-side properties
 * drawer inside one DrawerLayout. Commands created through CommandRegistry run against a
 * CommandContext built from this activity. They call back through its navigator and fragment-host
 * methods to swap content fragments, open the properties drawer or set the title. While registered
 * with ActiveStateHolder, it starts or stops the footer animation to match the active state. It
 * also passes activity results to registered listeners and BillingHelper, and tells registered
 * Loadables to dismiss on pause and to refresh on resume.
 */
package com.lorvotor.shareplus.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.billing.BillingHelper;
import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.config.ConfigHolder;
import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.HasCommandContext;
import com.lorvotor.shareplus.ui.command.SplusUriCommand;
import com.lorvotor.shareplus.ui.command.ViewSitesHubCommand;
import com.lorvotor.shareplus.ui.sidebar.SidebarItemsProvider;
import com.lorvotor.shareplus.xmlparse.UriUtils;
import com.lorvotor.transfer.ActiveListener;
import com.lorvotor.transfer.ActiveStateHolder;
import com.lorvotor.ui.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class NavigationActivity extends BaseActivity
        implements ActivityResultRegistry, ActiveListener, HasCommandContext, MainNavigator, FragmentHost
{
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The sidebar's root view; drawer callbacks compare against it to tell the sidebar from the
     * properties drawer.
     */
    private View sidebarLayout;

    /**
     * End-side drawer that holds the properties fragment. It stays locked closed except between
     * attachFragment and the drawer's next close.
     */
    private FrameLayout propertiesDrawer;
    /**
     * title is the app name shown while the sidebar is open; currentTitle is the content title
     * restored when the sidebar closes.
     */
    private String title;
    private String currentTitle;
    /**
     * Last WebView handed over by showWebView; onBackPressed walks its history.
     */
    private WebView webView;
    private SidebarAdapter footerAdapter;

    private CommandContext commandContext;
    /**
     * Called once when the properties drawer closes, then cleared.
     */
    private Callback propertiesCallback;

    private ArrayList<Loadable> loadables = new ArrayList<Loadable>();

    /**
     * Guards registerActiveListener and unregisterActiveListener so the listener is added at most
     * once.
     */
    private boolean listening = false;
    /**
     * Set by onSaveInstanceState; while it is true, refreshResults skips removing the properties
     * fragment.
     */
    private boolean stateSaved = false;

    @Override
    protected final void initialize(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_main);
        applyWindowOverlay();

        // May be null. It is captured for the drawer callbacks, which check for null before
        // setting the title.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        commandContext = new CommandContext(this, this);
        title = getString(R.string.app_name);
        currentTitle = title;

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // The properties drawer cannot be swiped open; attachFragment unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        final ListView listView = (ListView)findViewById(R.id.sidebar);
        final ListView listViewFooter = (ListView)findViewById(R.id.sidebar_footer);

        sidebarLayout = findViewById(R.id.sidebar_relative_layout);
        propertiesDrawer = (FrameLayout)findViewById(R.id.properties_drawer);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                                                 R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_closed) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                // Only sidebar movement drives registration here: any visible offset registers the
                // listener and a fully closed offset unregisters it.
                if (drawerView == sidebarLayout)
                {
                    if (slideOffset > 0f)
                        registerActiveListener();
                    else if (slideOffset == 0f)
                        unregisterActiveListener();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                if (drawerView == sidebarLayout)
                {
                    // Hides the keyboard from whichever view has focus before the sidebar is
                    // shown.
                    final View root = getCurrentFocus();
                    if (root != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                    }
                    if (actionBar != null)
                        actionBar.setTitle(title);
                    registerActiveListener();
                    // The options menu depends on isDrawerOpen, so it is rebuilt whenever the
                    // sidebar state changes.
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                if (drawerView == sidebarLayout)
                {
                    if (actionBar != null)
                        actionBar.setTitle(currentTitle);
                    unregisterActiveListener();
                    invalidateOptionsMenu();
                }
                else if (drawerView == propertiesDrawer)
                {
                    // Closing the properties drawer relocks it, empties its container and fires
                    // the stored callback once.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                    propertiesDrawer.removeAllViews();
                    if (propertiesCallback != null)
                    {
                        propertiesCallback.onSelected();
                        propertiesCallback = null;
                    }
                }
            }
        };

        final ItemSource sidebarItemsProvider = new SidebarItemsProvider(getResources());
        // Both adapters come from the same provider: the main list shows getItems and the footer
        // shows getRecentItems.
        SidebarAdapter adapter = new SidebarAdapter(this, R.layout.sidebar_header_row, R.layout.sidebar_row,
                                                sidebarItemsProvider.getItems(), commandContext);
        footerAdapter = new SidebarAdapter(this, R.layout.sidebar_header_row, R.layout.sidebar_row,
                                        sidebarItemsProvider.getRecentItems(), commandContext);

        // set up the drawer's list view with items and click listener
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        listViewFooter.setAdapter(footerAdapter);
        listViewFooter.setOnItemClickListener(adapter);
        // Returning true for ACTION_MOVE consumes drag events, so the footer list does not scroll;
        // other events pass through.
        listViewFooter.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        drawerLayout.setDrawerListener(drawerToggle);

        // The sites hub is always shown first and added to the back stack, whatever happens with
        // the startup URI.
        ViewSitesHubCommand command = (ViewSitesHubCommand)CommandRegistry.getInstance().create(CommandType.ViewSitesHub);
        command.setAddToBackStack(true);
        command.execute2(commandContext);

        // MainActivity sets this extra under the same key. Only URIs that
        // UriUtils.isSharePlusScheme accepts are opened; in every other case the sidebar is opened
        // instead.
        final Uri startupUri = getIntent().getParcelableExtra("com.lorvotor.shareplus.STARTUP_INTENT_DATA");
        if (startupUri != null && UriUtils.isSharePlusScheme(startupUri))
            openStartupUri(startupUri);
        else
            drawerLayout.openDrawer(Gravity.START);

        // Registers regardless of drawer state; the sidebar's next full close unregisters it.
        registerActiveListener();
    }

    private void registerActiveListener()
    {
        if (!listening)
        {
            listening = true;
            ActiveStateHolder.getInstance().getSource().addListener(this);
            // Refreshing right after adding brings the footer animation in line with the current
            // active state without waiting for a change.
            refreshSidebarState();
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    private boolean isStateSavable()
    {
        return !stateSaved;
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The properties drawer is forced closed after state is restored.
        drawerLayout.closeDrawer(Gravity.END);
    }

    private void unregisterActiveListener()
    {
        if (listening)
        {
            listening = false;
            ActiveStateHolder.getInstance().getSource().removeListener(this);
        }
    }

    private void openStartupUri(Uri uri)
    {
        SplusUriCommand command = (SplusUriCommand)CommandRegistry.getInstance().create(CommandType.SplusUri);
        command.setUri(uri);
        command.setAddToBackStack(true);
        command.execute2(commandContext);
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();
        // Removes this activity from the source's listeners if it is still registered.
        unregisterActiveListener();
    }

    @Override
    public final void onActive()
    {
        refreshSidebarState();
    }

    @Override
    public final void onInactive()
    {
        refreshSidebarState();
    }

    private void refreshSidebarState()
    {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. onActive and onInactive can therefore be called from any thread, and the
        // footer adapter is still touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (ActiveStateHolder.getInstance().getSource().isActive())
                    footerAdapter.startAnimation();
                else
                    footerAdapter.stopAnimation();
            }
        });
    }

    @Override
    public final boolean isDrawerOpen()
    {
        // Reports only the start-side sidebar; the properties drawer is not considered.
        final boolean status = drawerLayout.isDrawerOpen(Gravity.START);
        return status;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated only when isDrawerOpen is true. Otherwise the menu stays empty, and
        // true is still returned.
        if (isDrawerOpen())
        {
            getMenuInflater().inflate(R.menu.main, menu);

            MenuItem sendFeedback = menu.findItem(R.id.send_feedback);
            MenuItem reportIssue = menu.findItem(R.id.report_issue);
            // The feedback and issue items are shown only when the sharing configuration is
            // enabled.
            boolean visible = ConfigHolder.getInstance().getSharingConfig().isEnabled();
            sendFeedback.setVisible(visible);
            reportIssue.setVisible(visible);
        }

        return true;
    }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle handles the home button first, opening or closing the sidebar.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        int id = item.getItemId();

        // Each menu entry creates a fresh command from the registry and runs it against the shared
        // command context.
        if (id == R.id.about)
        {
            CommandRegistry.getInstance().create(CommandType.AboutSharePlus).execute2(commandContext);

            return true;
        }
        else if (id == R.id.send_feedback)
        {
            CommandRegistry.getInstance().create(CommandType.SendFeedback).execute2(commandContext);

            return true;
        }
        else if (id == R.id.report_issue)
        {
            CommandRegistry.getInstance().create(CommandType.ReportIssue).execute2(commandContext);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public final void goBack()
    {
        // Closes the sidebar only; it does not navigate back in the content.
        drawerLayout.closeDrawer(sidebarLayout);
    }

    @Override
    public final void openUrl(String title)
    {
        currentTitle = title;
        updateActionBarTitle(currentTitle);
    }

    private void updateActionBarTitle(String title)
    {
        // When isDrawerOpen is true the title is only stored, and the drawer callback shows
        // currentTitle later.
        if (!isDrawerOpen())
        {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.setTitle(title);
        }
    }

    @Override
    public final void onBackPressed()
    {
        // When isDrawerOpen is false, back first walks the WebView's history and only then falls
        // to the default handling.
        if (isDrawerOpen())
        {
            goBack();
        }
        else
        {
            // sidebar in 'closed position'
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
            } else
                super.onBackPressed();
        }
    }

    @Override
    public final void showWebView(WebView webViewer)
    {
        webView = webViewer;
    }

    @Override
    protected void onPausing()
    {
        // Dismissal happens on every pause, with no condition.
        for (Loadable loadable : loadables)
            loadable.onDismiss();
    }

    @Override
    protected void onResuming()
    {
        // Loadables are refreshed only when LicenseChecker's isNotEnterprise returns false;
        // otherwise they are not refreshed on resume.
        if (!LicenseChecker.getInstance().isNotEnterprise())
        {
            for (Loadable loadable : loadables)
                loadable.onRefresh();
        }
    }

    @Override
    public final void showFragment(Fragment fragment, String title)
    {
        // Removes the properties fragment and closes that drawer before the content changes.
        refreshResults();

        final FragmentManager fm = getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack. The
        // new fragment therefore becomes the root, with no earlier pages to return to.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The title doubles as the fragment tag, which isPreviewable looks up.
        fm.beginTransaction()
                .replace(R.id.main_content, fragment, title)
                .setTransition(4097)
                .commit();

        goBack();
    }

    @Override
    public final void replaceFragment(Fragment fragment, String title)
    {
        refreshResults();

        final FragmentManager fm = getSupportFragmentManager();
        // Unlike showFragment, this keeps the existing stack and pushes an entry named by the
        // title, which canOpen can later pop back to.
        fm.beginTransaction()
                .replace(R.id.main_content, fragment, title)
                .addToBackStack(title)
                .setTransition(4097)
                .commit();

        goBack();
    }

    @Override
    public final boolean isPreviewable(String title)
    {
        // True when the fragment manager holds a fragment tagged with this title.
        return getSupportFragmentManager().findFragmentByTag(title) != null;
    }

    @Override
    public final CommandContext getCommandContext()
    {
        return commandContext;
    }

    @Override
    public final void addListener(Loadable listener)
    {
        // This overload registers Loadables; the ActivityResultListener overload below uses a
        // separate list.
        loadables.add(listener);
    }

    @Override
    public final void removeListener(Loadable listener)
    {
        loadables.remove(listener);
    }

    @Override
    public final void attachFragment(Fragment fragment, Callback callback)
    {
        final FragmentManager fm = getSupportFragmentManager();
        // The fixed tag lets refreshResults find and remove this fragment later.
        fm.beginTransaction()
                .replace(R.id.properties_drawer, fragment, "PropertiesDrawerFragment")
                .commit();

        // The callback fires when the properties drawer next closes, in onDrawerClosed.
        propertiesCallback = callback;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        drawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public final void refreshResults()
    {
        drawerLayout.closeDrawer(Gravity.END);

        // Removal is skipped once onSaveInstanceState has run.
        if (isStateSavable())
        {
            final FragmentManager fm = getSupportFragmentManager();
            Fragment propertiesDrawerFragment = fm.findFragmentByTag("PropertiesDrawerFragment");
            if (propertiesDrawerFragment != null)
                fm.beginTransaction().remove(propertiesDrawerFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public final boolean canOpen(String title)
    {
        // Pops back to the entry named by the title, leaving that entry on top because the flag is
        // 0. Returns false when no such entry exists, and the stack is then left as it was.
        return getSupportFragmentManager().popBackStackImmediate(title, 0);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Listeners see the result first, then BillingHelper, then the base class.
        for (ActivityResultListener listener : activityResultListeners)
        {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        BillingHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copy-on-write, so a listener can remove itself inside onActivityResult without disturbing
     * the loop over the list.
     */
    private CopyOnWriteArrayList<ActivityResultListener> activityResultListeners = new CopyOnWriteArrayList<ActivityResultListener>();

    @Override
    public final void addListener(ActivityResultListener listener)
    {
        activityResultListeners.add(listener);
    }

    @Override
    public final void removeListener(ActivityResultListener listener)
    {
        activityResultListeners.remove(listener);
    }
}
