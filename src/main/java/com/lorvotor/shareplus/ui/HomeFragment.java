/*
 * Shows a custom home dashboard in a web view. On first creation a loading view appears while a
 * background task unpacks the dashboard. On success a WebView is built, added to the container,
 * handed to the host and pointed at the unpacked index file; otherwise the error message is shown.
 * Links with the app's own scheme become commands instead of page loads. When the view is
 * destroyed, the task is cancelled and the host's web view is cleared.
 */
package com.lorvotor.shareplus.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AppHolder;
import com.lorvotor.shareplus.logic.WebDashboardProcessor;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.SplusUriCommand;
import com.lorvotor.shareplus.xmlparse.UriUtils;

@SuppressLint( "SetJavaScriptEnabled" )
public class HomeFragment extends BaseContentFragment<HomeFragment.HomeViewHolder> {

    /**
     * Kept so onDestroyViewCleanup can cancel a load that is still running when the view goes
     * away.
     */
    private AsyncTask<Void, Void, WebDashboardProcessor.DashboardInfo> loadTask;

    /**
     * Initializes a new instance of HomeFragment.
     */
    public HomeFragment() {
        // Screen name used for tracking; false means no options menu is built.
        super( "App Home (Custom)", false );
    }

    @Override
    protected final String getScreenTitle() {
        return getString( R.string.corporate_home );
    }

    @Override
    protected final void onDestroyViewCleanup() {
        if( loadTask != null ) {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute.
            loadTask.cancel( true );
        }
        // A web view exists only after a successful load, so the host is cleared only in that
        // case.
        if( viewHolder.webView != null ) {
            attachWebView( null );
        }
    }

    @Override
    protected final View createView( LayoutInflater inflater, ViewGroup container ) {
        viewHolder = new HomeViewHolder();
        viewHolder.container = ( ViewGroup ) inflater.inflate( R.layout.home_view, container, false );
        // The async view lives inside the container that is returned, so showing or hiding it
        // affects this screen only.
        viewHolder.asyncView = ( AsyncOperationView ) viewHolder.container.findViewById( R.id.async_view );
        return viewHolder.container;
    }

    @Override
    protected final void onFirstCreate() {
        // onFirstCreate runs only without saved state, which is also the only case in which
        // createView built the holder.
        viewHolder.asyncView.showLoading();
        loadHomeContent();
    }

    private void loadHomeContent() {
        loadTask = new AsyncTask<Void, Void, WebDashboardProcessor.DashboardInfo>() {

            @Override
            protected WebDashboardProcessor.DashboardInfo doInBackground( Void... params ) {
                // This runs off the UI thread and relies on the controller that was set when the
                // fragment attached.
                return AppHolder.getInstance().getUiManager().unpack( getController().getContext() );
            }

            @Override
            protected void onPostExecute( final WebDashboardProcessor.DashboardInfo result ) {
                // The result is dereferenced before the context check, so unpack must
                // return a non-null DashboardInfo.
                final Context context = getActivity();
                if( result.isValid() && context != null ) {
                    viewHolder.asyncView.hide();
                    // Built on the application context and added to the container only after the
                    // loading view is hidden.
                    viewHolder.webView = new WebView( context.getApplicationContext() ) {
                        @Override
                        protected void onConfigurationChanged( Configuration newConfig ) {
                            // This override does not call super; on a configuration change it only
                            // scrolls the page up by one pixel.
                            scrollBy( 0, -1 );
                        }
                    };
                    viewHolder.container.addView( viewHolder.webView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
                    final WebSettings settings = viewHolder.webView.getSettings();
                    settings.setJavaScriptEnabled( true );
                    settings.setLoadWithOverviewMode( true );
                    attachWebView( viewHolder.webView );
                    // The unpacked index file is loaded through a file URI built from its path.
                    viewHolder.webView.loadUrl( Uri.fromFile( result.getIndexFile() ).toString() );
                    viewHolder.webView.setWebViewClient( new HomeWebViewClient() );
                }
                else {
                    viewHolder.asyncView.showErrorMessage( result.getErrorMessage(), true );
                }
            }
        }.execute();
    }

    private class HomeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading( final WebView view, final String url ) {
            boolean result = false;
            final Uri uri = Uri.parse( url );
            // Returning true tells the WebView the URL was handled, so app-scheme links never load
            // in the page; any other URL returns false and loads normally.
            if( UriUtils.isSharePlusScheme( uri ) ) {
                final SplusUriCommand command = ( SplusUriCommand ) createComponent( CommandType.SplusUri );
                command.setUri( uri );
                executeCommand( command );
                result = true;
            }
            return result;
        }
    }

    public static class HomeViewHolder {
        private ViewGroup container;
        private WebView webView;
        private AsyncOperationView asyncView;
    }

}
