/*
 * Base for a WebView page screen. It places the framework-created WebView inside an inflated
 * layout with a progress bar and enables JavaScript and zoom. It can switch to a desktop user
 * agent and installs a chrome client that drives the bar. It also sets a subclass-supplied
 * BrowserWebViewClient and attaches an authenticator when site settings are present. The URL comes
 * from the constructor, or after recreation from the "TargetUrl" bundle key that
 * onSaveInstanceState writes next to the WebView's own saved state. Lifecycle overrides are final
 * and call the hooks onInitialize, onContentReady and onFragmentResumed, while the client calls
 * onPageLoaded.
 */
package com.lorvotor.shareplus.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.auth2.WebAuthListener;
import com.lorvotor.shareplus.field.SiteSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

@SuppressLint("SetJavaScriptEnabled")
public abstract class BaseWebViewerFragment extends WebViewFragment {
    /**
     * Used only to attach an authenticator. It is not saved in the bundle, so after recreation it
     * is null unless assignDocument sets it.
     */
    private SiteSettings document;
    private String logTag;
    private String title;
    private String url;
    /**
     * Created in setupWebView. updateProgress dereferences it, so progress updates are valid only
     * after onCreateView has run.
     */
    private ProgressHolder progressHolder;
    private boolean desktopUserAgent;

    /**
     * Used by subclasses' no-argument constructors; the URL is then taken from the saved bundle.
     */
    public BaseWebViewerFragment(String logTag, String title, boolean desktopUserAgent) {
        this.logTag = logTag;
        this.title = title;
        this.desktopUserAgent = desktopUserAgent;
    }

    public BaseWebViewerFragment(String logTag, String title, SiteSettings document, String url, boolean desktopUserAgent) {
        this(logTag, title, desktopUserAgent);
        this.document = document;
        this.url = url;
    }

    public final SiteSettings getDocument() {
        return document;
    }

    protected final String getUrl() {
        return url;
    }

    protected final void setUrl(String url) {
        this.url = url;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onInitialize(savedInstanceState);
    }

    protected void onInitialize(Bundle savedInstanceState) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass creates the WebView that getWebView returns. Its returned view is not
        // used; the WebView is added into this fragment's own layout instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // The URL must be restored before setupWebView loads it.
        restoreUrl(savedInstanceState);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_web_viewer, container, false);
        WebView webView = getWebView();
        webView.setId(R.id.web_view);
        // Index 0 puts the WebView beneath the layout's other children, such as the progress bar,
        // in the FrameLayout.
        layout.addView(webView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setupWebView(layout, webView, savedInstanceState);

        onContentReady(savedInstanceState);

        return layout;
    }

    protected void onContentReady(Bundle savedInstanceState) {
    }

    private void saveUrl(Bundle outState) {
        outState.putString("TargetUrl", url);
    }

    private void restoreUrl(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("TargetUrl");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView may not exist here, so only the URL is saved in that case.
        if (getWebView() != null) {
            getWebView().saveState(outState);
        }
        saveUrl(outState);
    }

    private void setupWebView(View view, WebView webView, Bundle savedInstanceState) {
        progressHolder = new ProgressHolder();
        progressHolder.progressBar = (ProgressBar) view.findViewById(R.id.refresh_progress);
        // The maximum matches the 0–100 range that WebChromeClient reports.
        progressHolder.progressBar.setMax(100);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(view.getResources().getColor(R.color.web_viewer_background));

        configureSettings(webView.getSettings());
        setProgressClient(webView);

        BrowserWebViewClient client = createAndAttachClient(webView);
        // Subclasses return false to skip the authenticator.
        if (shouldLoadDocument()) {
            attachDocumentHandler(webView, client);
        }

        // First creation loads the URL. On recreation the WebView's saved history and page are
        // restored instead, and the URL is not reloaded.
        if (savedInstanceState == null) {
            webView.loadUrl(url);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // Shows the bar at 0 before the first page reports progress. This relies on onCreateView,
        // which set progressHolder, having already run.
        updateProgress(true, 0);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A screen view is reported with the fixed title on every resume.
        SharePlusApplication.getUtilsManager().sendScreenView(title);
        onFragmentResumed();
    }

    protected void onFragmentResumed() {

    }

    /**
     * Return true when the fragment handled Back itself, so the activity skips its default action.
     */
    public abstract boolean consumesBackPress();

    /**
     * Return true when the fragment handled Up; on false the activity finishes.
     */
    public abstract boolean isUpNavigationHandled();

    /**
     * Returns true only when a WebView exists and has history to go back to, which makes it usable
     * directly as a consumesBackPress result.
     */
    protected final boolean goBackIfPossible() {
        WebView webView = getWebView();
        boolean navigatedBack = false;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            navigatedBack = true;
        }
        return navigatedBack;
    }

    private void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        if (desktopUserAgent) {
            applyUserAgent(settings);
        }
    }

    private void applyUserAgent(WebSettings settings) {
        // Below API 17 it invokes the non-public setUserAgent(int) by reflection with argument 1.
        // Any failure is only logged and the default agent stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method m = Class.forName("android.webkit.WebSettings").getDeclaredMethod("setUserAgent", new Class[]{Integer.TYPE});
                m.setAccessible(true);
                m.invoke(settings, 1);
            } catch (NoSuchMethodException e) {
                Log.w(logTag, "Unable to invoke setUserAgent(1). " + e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                Log.w(logTag, "Unable to invoke setUserAgent(1). " + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.w(logTag, "Unable to invoke setUserAgent(1). " + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.w(logTag, "Unable to invoke setUserAgent(1). " + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Log.w(logTag, "Unable to invoke setUserAgent(1). " + e.getMessage(), e);
            }
        } else {
            // On API 17 and later it removes each " Mobile " occurrence from the default string,
            // leaving it unchanged when absent.
            String ua = settings.getUserAgentString();
            if (ua.contains(" Mobile ")) {
                settings.setUserAgentString(ua.replace(" Mobile ", ""));
            }
        }
    }

    /**
     * The client is attached first so the authenticator receives the same instance the WebView
     * uses.
     */
    private BrowserWebViewClient createAndAttachClient(WebView webView) {
        BrowserWebViewClient client = createWebViewClient();
        webView.setWebViewClient(client);
        return client;
    }

    protected boolean shouldLoadDocument() {
        return true;
    }

    protected abstract BrowserWebViewClient createWebViewClient();

    private void attachDocumentHandler(WebView webView, BrowserWebViewClient client) {
        SiteSettings document = getDocument();

        // With no settings, or no authenticator for them, pages load without one.
        if (document != null) {
            WebAuthListener handler = ServiceLocator.getSvcCache().createAuthenticator(document);
            if (handler != null) {
                handler.attachWebView(document, webView, client);
            }
        }
    }

    private void setProgressClient(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // For example, progress 40 shows the bar at 40, while 100 hides it and sets it
                // full.
                boolean isLoading = progress < 100;
                updateProgress(isLoading, progress);
                super.onProgressChanged(view, progress);
            }
        });
    }

    private void updateProgress(boolean isLoading, int progress) {
        if (progressHolder.progressBar != null) {
            int visibility = isLoading ? View.VISIBLE : View.GONE;
            // Visibility is changed only when it differs from the current value.
            if (visibility != progressHolder.progressBar.getVisibility()) {
                progressHolder.progressBar.setVisibility(visibility);
            }

            progressHolder.progressBar.setProgress(progress);
        }
    }

    /**
     * Lets subclasses set the settings later. It must run before onCreateView for an authenticator
     * to be attached, since that happens in setupWebView.
     */
    protected final void assignDocument(URI uri) {
        document = ServiceLocator.getSyncService().findSite(uri);
    }

    public class BrowserWebViewClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Resets the bar to 0 on every navigation, including ones handed to another app.
            updateProgress(true, 0);
            // A handled external link returns true so the WebView does not load it. With no app
            // available, it falls through and the default decides.
            if (isExternalUrl(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setData(Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    view.getContext().startActivity(i);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.i(logTag, "There is no app to handle the following URL: " + url);
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            updateProgress(false, 100);
            super.onPageFinished(view, url);

            onPageLoaded(view, url);
        }

        public void onPageLoaded(WebView view, String url) {

        }

        private boolean isExternalUrl(String url) {
            url = url.toLowerCase();
            return !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("about:");
        }
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    protected final void finishHost() {
        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            hostActivity.finish();
        }
    }

    public static class ProgressHolder {
        private ProgressBar progressBar;
    }
}
