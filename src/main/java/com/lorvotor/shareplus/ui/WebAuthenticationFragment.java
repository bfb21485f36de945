/*
 * Shows a site page in the base web viewer so the user can sign in, then tells the host activity
 * that sign-in is done. Completion comes from two places: a page load after which the uploader
 * reports the fragment's URL as authenticated, or the user tapping the done menu item. Both go
 * through finishAuthentication, which syncs cookies into the uploader before calling the
 * activity's WebAuthListener. HTTP auth challenges raised by the page are answered through a login
 * dialog whose result is passed back to the WebView's handler.
 */
package com.lorvotor.shareplus.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.recentdocs.AppServices;

/**
 * WebView-based fragment for web authentication
 */
public final class WebAuthenticationFragment extends BaseWebViewerFragment
{
	/**
	 * Factory for new screens; the public no-argument constructor below is the one the framework
	 * needs when it recreates the fragment.
	 */
	public static WebAuthenticationFragment newInstance(SiteSettings site, String url)
	{
		return new WebAuthenticationFragment(site, url);
	}
	
	public WebAuthenticationFragment()
	{
		super("WebAuthenticationFragment", "Web Authentication", false);
	}
	
	@SuppressLint("ValidFragment")
	private WebAuthenticationFragment(SiteSettings site, String url)
	{
		super("WebAuthenticationFragment", "Web Authentication", site, url, false);
	}
	
	@Override
	protected BrowserWebViewClient createWebViewClient()
	{
		return new AuthWebViewClient();
	}
	
	@Override
	protected void onInitialize(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
	}
	
	@Override
	public boolean consumesBackPress()
	{
		// goBackIfPossible decides the result, so Back walks the WebView history first and is left
		// to the host only when it returns false.
		return goBackIfPossible();
	}

	@Override
	public boolean isUpNavigationHandled()
	{
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.web_authentication_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		if (item.getItemId() == R.id.done)
		{
			finishAuthentication();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private void finishAuthentication()
	{
		// Cookies are synced before the listener is told, so this happens even when no activity is
		// attached.
		AppServices.getInstance().getUploader().syncCookies();
		
		// The cast throws ClassCastException if the host activity does not implement
		// WebAuthListener; getActivity is null once the fragment is detached, which the check
		// below covers.
		final WebAuthListener listener = (WebAuthListener) getActivity();
		if (listener != null)
		{
			listener.onAuthenticationFinished();
		}
	}
	
	private class AuthWebViewClient extends BrowserWebViewClient
	{
		@Override
		public void onPageLoaded(WebView view, String url)
		{
			//finish as soon as the current page completes the authentication
			final AppServices appServices = AppServices.getInstance();
			// Tests the fragment's own URL, not the url of the page that just loaded, so each
			// finished page load re-checks the same site.
			if (appServices.getUploader().isAuthenticated(getUrl()))
			{
				finishAuthentication();
			}
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm)
		{
			// The handler stays pending until the dialog calls back with credentials or is
			// cancelled; the two callbacks below resolve it.
			final LoginDialogFragment dialog = LoginDialogFragment.newInstance(new ItemFields(), R.string.remote_config_credentials_title, R.drawable.ic_error_access_small, "", true);

			dialog.setCallback(new LoginDialogFragment.LoginCallback()
			{
				@Override
				public void onCredentials(String username, String password)
				{
					handler.proceed(username, password);
				}
			});
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					handler.cancel();
				}
			});
			
			dialog.show(getFragmentManager(), "AuthenticationNeededDialogFragment");
		}
	}
	
	interface WebAuthListener
	{
		void onAuthenticationFinished();
	}
}
