/*
 * A preference screen for web login settings whose clearCookies entry removes every WebView
 * cookie, flushes the change with CookieSyncManager and confirms with a long toast.
 */
package com.lorvotor.shareplus.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.lorvotor.shareplus.R;

public final class WebLoginPrefsFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.web_login_prefs);
		
		// findPreference returns null if web_login_prefs has no clearCookies key, and the next
		// line would then throw.
		Preference cookies = findPreference("clearCookies");
		cookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();

				Toast.makeText(getActivity(), R.string.all_cookies_removed, Toast.LENGTH_LONG).show();
				return true;
			}
		});
	}
}
