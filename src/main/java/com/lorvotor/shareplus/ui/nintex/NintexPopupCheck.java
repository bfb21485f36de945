/*
 * Asks the page whether its markup contains the commit-popup script tag and reports true or false
 * to the javascriptAccessor bridge, which must already be registered on that view.
 */
package com.lorvotor.shareplus.ui.nintex;

import android.webkit.WebView;

import com.lorvotor.utils.WebViewUtils;

public final class NintexPopupCheck {
	public static void checkCommitPopup(WebView view) {
		String script = "window.javascriptAccessor.booleanCallback(document.documentElement.innerHTML.indexOf('<script type=\"text/javascript\">window.frameElement.commitPopup();</script>') >= 0)";
		WebViewUtils.loadJavascript(view, script);
	}
}
