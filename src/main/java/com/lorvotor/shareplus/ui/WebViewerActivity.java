/*
 * Passes two fixed names to BaseWebViewerActivity and provides, as the viewer content, a
 * WebViewerFragment built from the resolved site settings.
 */
package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.field.SiteSettings;

/**
 * Activity that shows content in a web viewer.
 */
public class WebViewerActivity extends BaseWebViewerActivity
{
    public WebViewerActivity()
    {
        super("WebViewerActivity", "WebViewerFragment");
    }

    @Override
    protected final BaseWebViewerFragment createContentFragment(SiteSettings settings, String tag)
    {
        return WebViewerFragment.newInstance(settings, tag);
    }
}
