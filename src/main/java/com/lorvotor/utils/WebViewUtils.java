/*
 * Runs JavaScript in a WebView through "javascript:" URLs; loadScriptUrl wraps a script URL in an
 * immediately invoked function that appends a script element to the page head.
 */
package com.lorvotor.utils;

import android.webkit.WebView;

public final class WebViewUtils {

	public static void loadJavascript(WebView webView, String code) {
		webView.loadUrl("javascript:" + code);
	}

	public static void loadScriptUrl(WebView webView, String scriptUrl) {
		StringBuilder b = new StringBuilder();
		b.append("(function() {");
		b.append("    var script = document.createElement('SCRIPT');");
		b.append("   script.src = '");
		b.append(scriptUrl);
		b.append("';");
		b.append("   document.head.appendChild(script);");
		b.append("})();");
		loadJavascript(webView, b.toString());
	}
}
