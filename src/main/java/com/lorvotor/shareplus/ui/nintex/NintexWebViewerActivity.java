/*
 * Hosts a NintexFormFragment, passing along the site URI, the URL and the form extras from the
 * launching intent.
 */
package com.lorvotor.shareplus.ui.nintex;

import android.content.Intent;

import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.BaseWebViewerActivity;
import com.lorvotor.shareplus.ui.BaseWebViewerFragment;

public class NintexWebViewerActivity extends BaseWebViewerActivity {
	public NintexWebViewerActivity() {
		super("WebViewerActivity", "NintexWebViewerFragment");
	}

	@Override
	protected final BaseWebViewerFragment createContentFragment(SiteSettings site, String url) {
		Intent intent = getIntent();
		String splusId = (String)intent.getSerializableExtra("SplusId");
		String title = intent.getStringExtra("Title");
		// The NintexAction extra is unboxed from Integer, so the intent must carry it. A missing
		// extra throws NullPointerException.
		int action = (Integer)intent.getSerializableExtra("NintexAction");
		String model = (String)intent.getSerializableExtra("model");

		return NintexFormFragment.newInstance(site.getSiteUri(), url, splusId, title, action, model);
	}
}
