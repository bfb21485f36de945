/*
 * Hosts a NintexTaskFragment, built from the site's URI and the given task URL.
 */
package com.lorvotor.shareplus.ui.nintex;

import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.BaseWebViewerActivity;
import com.lorvotor.shareplus.ui.BaseWebViewerFragment;

public class NintexTaskWebViewerActivity extends BaseWebViewerActivity {

    public NintexTaskWebViewerActivity() {
        super("WebViewerActivity", "NintexTaskWebViewerFragment");
    }

    @Override
    protected final BaseWebViewerFragment createContentFragment(SiteSettings site, String url) {
        // newInstance appends its token with &, so url should already carry a query string.
        return NintexTaskFragment.newInstance(site.getSiteUri(), url);
    }
}
