/*
 * Runs small DOM scripts on a loaded Nintex form page to click its save button and to hide the
 * ribbon, the breadcrumb and the form buttons.
 */
package com.lorvotor.shareplus.ui.nintex;

import android.webkit.WebView;

public final class NintexScripts {
	private static final String[] hideScripts = new String[] { "document.getElementsByClassName('nf-cancel-buttonnf-cancel-button')[0].style.display = 'none';",
		"document.getElementsByClassName('nf-cancel-button')[0].style.display = 'none';",
		"document.getElementsByClassName('nf-save-button')[0].style.display = 'none';" };

	public static void clickSaveButton(WebView view) {
		// Index 1 targets the second element with that class.
		runScript(view, "document.getElementsByClassName('nf-save-button')[1].click();");
	}

	public static void hideChrome(WebView view) {
		runScript(view, "document.getElementsByClassName('nCAF-library-ribbon nf-ribbon-fixed-top')[0].style.display = 'none';");
		runScript(view, "document.getElementsByClassName('crumbsDiv')[0].style.display = 'none';");

		for (String script : hideScripts) {
			runScript(view, script);
		}
	}

	private static void runScript(WebView view, String script) {
		// Each script runs in its own javascript: URL, so a script that throws on a missing
		// element does not stop the ones after it.
		view.loadUrl("javascript:(function(){" + script + "})()");
	}
}
