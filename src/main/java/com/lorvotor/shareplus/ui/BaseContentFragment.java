package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.HasCommandContext;
import com.lorvotor.shareplus.field.ViewItem;

import java.util.List;

/**
 * The base content fragment.
 */
public abstract class BaseContentFragment<VH> extends Fragment {

    private MainNavigator host;
    private CommandContext controller;
    private FilePickerHelper resultHandler;

    private boolean hasOptionsMenu;
    private boolean showTitle;
    private String screenName;

    protected VH viewHolder;
    private boolean viewCreated;

    protected BaseContentFragment( String screenName, boolean hasOptionsMenu ) {
        this( screenName, hasOptionsMenu, true );
    }

    /**
     * Initialize a new instance of BaseContentFragment.
     *
     * @param screenName     The screen name of the current page.
     * @param hasOptionsMenu When true the menu items will be created.
     */
    protected BaseContentFragment( String screenName, boolean hasOptionsMenu, boolean showTitle ) {
        this.screenName = screenName;
        this.hasOptionsMenu = hasOptionsMenu;
        this.showTitle = showTitle;
    }

    /**
     * The activity must implement both MainNavigator and HasCommandContext, or the casts below
     * throw ClassCastException.
     */
    @Override
    public final void onAttach( final Activity activity ) {
        super.onAttach( activity );
        host = ( MainNavigator ) activity;
        final HasCommandContext source = ( HasCommandContext ) activity;
        controller = source.getCommandContext();
    }

    @Override
    public final void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        onCreateContent( savedInstanceState );
        setHasOptionsMenu( hasOptionsMenu );
    }

    @Override
    public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        final View result;
        if( savedInstanceState != null ) {
            result = null;
            viewCreated = false;
        }
        else {
            viewCreated = true;
            result = createView( inflater, container );
        }
        return result;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        resultHandler = null;
        if( viewCreated ) {
            onDestroyViewCleanup();
        }

        viewHolder = null;
    }

    protected void onDestroyViewCleanup() {
    }

    @Override
    public final void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // onFirstCreate runs only on a fresh start. That matches the only case where createView
        // ran and filled viewHolder.
        if( savedInstanceState == null ) {
            onFirstCreate();
        }
    }

    protected void onFirstCreate() {
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The title refresh is skipped when showTitle is false. Screen tracking happens either
        // way.
        if( showTitle ) {
            host.openUrl( getScreenTitle() );
        }
        SharePlusApplication.getUtilsManager().sendScreenView( screenName );
        onResumeTracking();
    }

    @Override
    public final void onStop() {
        super.onStop();
        onStopped();
    }

    @Override
    public final void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        // Menu items are built only when the host's drawer is closed. Otherwise subclasses are told
        // the menu is hidden.
        if( !host.isDrawerOpen() ) {
            onCreateMenuItems( menu, inflater );
        }
        else {
            onOptionsMenuHidden();
        }
        super.onCreateOptionsMenu( menu, inflater );
    }

    protected void onActivityResultExtra( int requestCode, int resultCode, Intent intent ) {
    }

    @Override
    public final void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        // Request code 100 always goes to the file picker helper. Subclasses must not use 100 for
        // their own requests.
        if( requestCode == 100 ) {
            getResultHandler().onActivityResult( requestCode, resultCode, intent );
        }
        else {
            onActivityResultExtra( requestCode, resultCode, intent );
        }
    }

    protected final void refreshTitle() {
        if( host != null ) {
            host.openUrl( getScreenTitle() );
        }
    }

    /**
     * Gets the activity result handler.
     *
     * @return The active result handler.
     */
    public final FilePickerHelper getResultHandler() {
        if( resultHandler == null ) {
            resultHandler = new FilePickerHelper( this );
        }
        return resultHandler;
    }

    /**
     * Called to initialize the fragment content.
     *
     * @param savedInstanceState The saved state bundle, may be null.
     */
    protected void onCreateContent( Bundle savedInstanceState ) {
    }

    /**
     * Creates the main view.
     *
     * @param inflater  Inflater to create the view.
     * @param container Parent view-group.
     * @return Content view.
     */
    protected abstract View createView( final LayoutInflater inflater, final ViewGroup container );

    /**
     * Called when the fragment content is no longer visible.
     */
    protected void onStopped() {
    }

    /**
     * Called when the page title is created or when the activity is resumed.
     *
     * @return The current page title.
     */
    protected abstract String getScreenTitle();

    /**
     * Called when the fragment is resumed.
     */
    protected void onResumeTracking() {
    }

    /**
     * Called when the menu items can be created. The method is not called while the navigation drawer is open.
     *
     * @param menu     The current menu instance.
     * @param inflater The menu inflater.
     */
    protected void onCreateMenuItems( Menu menu, MenuInflater inflater ) {
    }

    /**
     * Called when options menu could not be shown.
     */
    protected void onOptionsMenuHidden() {

    }

    protected final void attachWebView( WebView webView ) {
        host.showWebView( webView );
    }

    protected final <T extends Command> T createComponent( CommandType cmdType ) {
        return CommandRegistry.getInstance().create( cmdType );
    }

    protected final List<Command> createComponents( List<ViewItem> items ) {
        return CommandRegistry.getInstance().createForItems( items, this );
    }

    protected final void executeCommand( Command command ) {
        command.execute2( controller );
    }

    protected final CommandContext getController() {
        return controller;
    }

    /**
     * The runnable is dropped when getActivity-style lookup yields no activity.
     */
    protected final void runOnUi( Runnable runnable ) {
        final Activity activity = getActivity();
        if( activity != null ) {
            activity.runOnUiThread( runnable );
        }
    }

    /**
     * Runnable that only runs its code while the view holder is available.
     */
    public abstract class GuardedRunnable implements Runnable {
        @Override
        public final void run() {
            if( viewHolder != null ) {
                onViewReady();
            }
        }

        /**
         * Called on run when the view holder is available.
         */
        protected abstract void onViewReady();
    }

}
