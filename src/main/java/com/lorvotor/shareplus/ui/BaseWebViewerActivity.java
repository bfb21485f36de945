/*
 * Hosts one web-viewer fragment and routes the system Back and Up actions to it. initialize reads
 * the "TargetUrl" intent extra and resolves site settings for it through resolveDocument. When
 * that gives nothing, it falls back to the "SiteUrl" extra. It then either builds the fragment
 * through the subclass's createContentFragment on first launch, or fetches the copy the fragment
 * manager saved under fragmentTag. The contentFragment field is shared by onSaveInstanceState,
 * onOptionsItemSelected and onBackPressed, so initialize must have set it before any of them run.
 * Subclasses supply the fragment and may hook onViewerReady, which runs last.
 */
package com.lorvotor.shareplus.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.ui.BaseActivity;
import com.lorvotor.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class BaseWebViewerActivity extends BaseActivity {
    private String targetUrl;
    private String fragmentTag;
    /**
     * Site settings resolved from the target or site URL. They stay null when neither extra parses
     * or resolves, and are passed on unchanged to createContentFragment.
     */
    private SiteSettings document;
    private BaseWebViewerFragment contentFragment;
    private String logTag;

    /**
     * Called only on first creation, from addContentFragment; both arguments may be null.
     */
    protected abstract BaseWebViewerFragment createContentFragment(SiteSettings document, String targetUrl);

    /**
     * fragmentTag is the bundle key under which the fragment is saved and looked up again, so it
     * must be the same value each time the activity is recreated.
     */
    public BaseWebViewerActivity(String logTag, String fragmentTag) {
        this.logTag = logTag;
        this.fragmentTag = fragmentTag;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference to the fragment so initialize can find the framework-recreated
        // instance under the same key.
        getFragmentManager().putFragment(outState, fragmentTag, contentFragment);
    }

    @Override
    protected final void initialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_viewer);
        applyWindowOverlay();

        Intent intent = getIntent();
        targetUrl = intent.getStringExtra("TargetUrl");

        // The outer catch covers a bad SiteUrl. The inner catch handles a bad TargetUrl, so the
        // SiteUrl fallback still runs after a TargetUrl parse error.
        try {
            if (targetUrl != null) {
                try {
                    URI targetUri = UriUtils.parseUri(targetUrl);
                    document = resolveDocument(targetUri);
                } catch (URISyntaxException e) {
                    Log.e(logTag, "Unable to crate new URI. " + e.getMessage(), e);
                }
            }

            // The document is still null when TargetUrl was absent or unparseable, or
            // resolveDocument returned null. For example, a page on an unknown host is then
            // matched by its SiteUrl instead.
            if (document == null) {
                String siteUrl = intent.getStringExtra("SiteUrl");
                // isEmpty treats a missing (null) extra and "" alike, so the lookup is skipped for
                // both.
                if (!org.apache.commons.lang3.StringUtils.isEmpty(siteUrl)) {
                    URI siteUri = UriUtils.parseUri(siteUrl);
                    document = resolveDocument(siteUri);
                }
            }
        } catch (URISyntaxException e) {
            Log.e(logTag, "Unable to crate new URI. " + e.getMessage(), e);
        }

        // On recreation the fragment manager has already re-attached the saved fragment, so adding
        // a new one would put a second fragment in the container.
        if (savedInstanceState == null) {
            addContentFragment(); // Add the fragment if the activity is created for the first time
        } else {
            // The cast assumes whatever was saved under fragmentTag is a BaseWebViewerFragment.
            contentFragment = (BaseWebViewerFragment) getFragmentManager().getFragment(savedInstanceState, fragmentTag); // restore the fragment when recreated
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = intent.getStringExtra("Title");
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
        }

        // Runs after contentFragment is set and the action bar is configured.
        onViewerReady();
    }

    protected void onViewerReady() {
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The fragment gets the first chance at Up; when it declines, the activity finishes. The
        // item is reported as handled either way.
        if (item.getItemId() == android.R.id.home) {
            if (!contentFragment.isUpNavigationHandled()) {
                finish();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onBackPressed() {
        // The fragment may consume Back, for example by going back in web history; otherwise the
        // default Back behaviour runs.
        if (!contentFragment.consumesBackPress()) {
            super.onBackPressed();
        }
    }

    private void addContentFragment() {
        contentFragment = createContentFragment(document, targetUrl);

        getFragmentManager().beginTransaction()
                .add(R.id.container, contentFragment)
                .commit();
    }

    /**
     * Default lookup through the sync service; subclasses may override it. A null result triggers
     * the SiteUrl fallback in initialize.
     */
    protected SiteSettings resolveDocument(URI uri) {
        return ServiceLocator.getSyncService().findSite(uri);
    }
}
