/*
 * Shows a Nintex workflow task page in a web view and closes the host once the task is done. After
 * each page load, the web client does one of two things. It finishes at once when the URL path
 * contains the token that newInstance appended. Otherwise it runs NintexPopupCheck, whose result
 * comes back through the javascriptAccessor bridge and finishes the host when true. Back and up
 * navigation are left to the host.
 */
package com.lorvotor.shareplus.ui.nintex;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorvotor.shareplus.ui.BaseWebViewerFragment;

import java.net.URI;

public final class NintexTaskFragment extends BaseWebViewerFragment {
	/**
	 * Added as the source parameter and later searched for by isExternalUrl.
	 */
	private static final String SAVE_TASK_VALUE_MAGIC = "com.lorvotor.shareplus.editNintexTaskToken";

	public NintexTaskFragment() {
		super("WebNintexTaskFragment", "Nintex Task", false);
	}

	/**
	 * The token is appended with "&", so the URL is expected to already have a query string. For
	 * example, "…?ID=4" becomes "…?ID=4&source=com.lorvotor.shareplus.editNintexTaskToken".
	 */
	public static NintexTaskFragment newInstance(URI site, String url) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("siteUrl", site);

		bundle.putString("targetUrl", url + "&source=" + SAVE_TASK_VALUE_MAGIC);
		NintexTaskFragment fragment = new NintexTaskFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public boolean consumesBackPress() {
		return false;
	}

	@Override
	public boolean isUpNavigationHandled() {
		return false;
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			assignDocument((URI)args.getSerializable("siteUrl"));
			setUrl(args.getString("targetUrl"));
		}
	}

	@Override
	@SuppressLint("AddJavascriptInterface")
	protected void onContentReady(Bundle savedInstanceState) {
		// The bridge name must match the one used in NintexPopupCheck's script.
		getWebView().addJavascriptInterface(new NintexTaskJsBridge(), "javascriptAccessor");
	}

	@Override
	public void onDestroyView() {
		// Removed before super.onDestroyView, while the web view is still available.
		getWebView().removeJavascriptInterface("javascriptAccessor");
		super.onDestroyView();
	}

	@Override
	protected BrowserWebViewClient createWebViewClient() {
		return new NintexTaskWebClient();
	}

	private class NintexTaskJsBridge {
		@JavascriptInterface
		public void booleanCallback(boolean result) {
			finishIfDone(result);
		}

		private void finishIfDone(boolean result) {
			// A false result keeps the page open.
			if (result) {
				finishHost();
			}
		}
	}

	private class NintexTaskWebClient extends BrowserWebViewClient {
		@Override
		public void onPageLoaded(WebView view, String url) {
			if (isExternalUrl(url)) {
				finishHost();
			} else {
				NintexPopupCheck.checkCommitPopup(view);
			}
		}

		private boolean isExternalUrl(String url) {
			// A null URL, an unparsed URI or a URL without a path all count as not finished.
			if (url != null) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					String query = uri.getPath();
					if (query != null) {
						return query.contains(SAVE_TASK_VALUE_MAGIC);
					}
				}
			}

			return false;
		}
	}
}
