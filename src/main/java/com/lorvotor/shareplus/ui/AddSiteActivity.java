/*
 * Collects a site name, URL, authentication method and account fields, then stores the site and
 * returns its id to the caller, optionally testing the connection first. The toolbar hooks onDone
 * and onTestConnection first run trySaveSite. It cuts the URL back to a site root, fills the
 * shared siteModel and saves the account through the DataManager, after which saveSite or
 * testConnection runs. Web-login methods hide the credential fields and send saving through
 * WebAuthenticationActivity, whose RESULT_OK comes back as testConnection(true). connectionState
 * lets only one background test run at a time, and a successful saving test ends in
 * finishWithSite.
 */
package com.lorvotor.shareplus.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper.CustomAlertBuilder;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.ui.AddServerActivity;
import com.lorvotor.utils.Constants;
import com.lorvotor.utils.StringUtils;
import com.lorvotor.utils.UriUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AddSiteActivity extends AddServerActivity
{		
	/**
	 * Guards testConnection: it is InProgress from launch until the task completes or is
	 * cancelled, so a second request during a running test is ignored.
	 */
	private enum ConnectionState
	{
		NotStarted,
		InProgress;
	}
	
	private EditText siteNameText;
	private EditText siteUrlText;
	private Spinner siteAuthMethodSpinner;
	private EditText accountUsernameText;
	private EditText accountPasswordText;
	private EditText accountDomainText;
	
	/**
	 * Spinner entries in display order; the adapter position saved across recreation indexes this
	 * list.
	 */
	private List<String> authMethodLabels;
	/**
	 * Maps each localized label back to its AuthType; selectedAuthMethod reads the spinner's
	 * selected label through it.
	 */
	private Map<String, AuthType> authMethodsByLabel;
	
	/**
	 * Running test, or null when idle; the task's own reset clears it, and onStop cancels it.
	 */
	private AsyncOperation<Void, Void, Void> testTask;
	private ProgressDialog progressDialog;	
	private ConnectionState connectionState = ConnectionState.NotStarted;		
	/**
	 * Shared model filled by trySaveSite and saveAccount, read by the test task and handed to
	 * addSite by finishWithSite.
	 */
	private SiteSettings siteModel = new SiteSettings();
	
	@Override
	protected void initialize(Bundle savedInstanceState)
	{				
		setContentView(R.layout.add_new_site);		
		applyWindowOverlay();		
		getActionBar().setDisplayShowHomeEnabled(false);	
					  
		((TextView)findViewById(R.id.site_title).findViewById(R.id.title_text))
			.setText(R.string.site_title);			  
			
		((TextView)findViewById(R.id.account_title).findViewById(R.id.title_text))
			.setText(R.string.account_title);				
						
		this.siteNameText = (EditText)findViewById(R.id.site_name_text);
		this.siteNameText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{				
			@Override
			public void onFocusChange(View view, boolean focused)
			{
				if (!focused)
				{
					validateSiteName();						
				}						
			}
		});
		
		this.siteUrlText = (EditText)findViewById(R.id.site_url_text);				
		// On focus loss the URL is checked and, when the typed text has no scheme, rewritten with
		// the scheme of its normalized form.
		this.siteUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{				
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					validateSiteUrl();						
				}						
			}
		});				
		
		this.siteAuthMethodSpinner = (Spinner)findViewById(R.id.site_auth_method_spinner);	
		// Selection changes refresh the options menu and show or hide the credential fields.
		this.siteAuthMethodSpinner.setOnItemSelectedListener(new AuthMethodSelectedListener());		
		this.authMethodLabels = buildAuthMethodLabels();
		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.add_portal_spinner_item, this.authMethodLabels);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.siteAuthMethodSpinner.setAdapter(spinnerAdapter);
		
		this.accountDomainText = (EditText)findViewById(R.id.account_domain_text);
		this.accountUsernameText = (EditText)findViewById(R.id.account_username_text);	
		this.accountPasswordText = (EditText)findViewById(R.id.account_password_text);			
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{		
		super.onSaveInstanceState(savedState);		
		// Only the spinner position is saved here; the EditText fields keep their text through the
		// framework's own view state.
		savedState.putInt("selectedAuthMethodIndex", this.siteAuthMethodSpinner.getSelectedItemPosition());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{			
		super.onRestoreInstanceState(savedInstanceState);
		// Yields 0, the first label, when the key is absent.
		int selectedMethodIndex = savedInstanceState.getInt("selectedAuthMethodIndex");
		// Restoring the selection first lets the following trySaveSite rebuild siteModel with the
		// right AuthType; that call can show the invalid-site dialog and stores the account.
		this.siteAuthMethodSpinner.setSelection(selectedMethodIndex);
		
		// save the inputs and get updated entity
		this.trySaveSite(true); 			
	}
	
	private void validateSiteName()
	{
		String value = this.siteNameText.getText().toString();
		if (TextUtils.isEmpty(value))
		{
			this.siteNameText.setError(this.getString(R.string.add_site_invalid_name));
		}
		else
		{
			this.siteNameText.setError(null);
		}
	}
	
	private void validateSiteUrl()
	{
		String siteUrl = this.siteUrlText.getText().toString();
		// normalizeSiteUrl returns null for an invalid URL, which TextUtils.isEmpty counts as
		// empty.
		String validatedSiteUrl = AddSiteActivity.normalizeSiteUrl(siteUrl);
		
		if (TextUtils.isEmpty(validatedSiteUrl))
		{
			this.siteUrlText.setError(this.getString(R.string.add_site_invalid_site));
		}
		else
		{
			this.siteUrlText.setError(null);
			if (!UriUtils.hasScheme(siteUrl))
			{
				String scheme = UriUtils.getScheme(validatedSiteUrl);
				this.siteUrlText.setText(scheme + "://" + siteUrl);
			}
		}			
	}		
	
	/**
	 * Only sets the error markers on the fields; trySaveSite decides separately whether to go on.
	 */
	private void validateInputs()
	{
		this.validateSiteName();
		this.validateSiteUrl();
	}		
			
	/**
	 * Fills authMethodsByLabel as a side effect; two labels with identical text would share one
	 * map entry, and the later method would win.
	 */
	private List<String> buildAuthMethodLabels()
	{
		List<String> result = new ArrayList<String>();
		this.authMethodsByLabel = new HashMap<String, AuthType>();
		
		String windowsMethodName = this.getString(R.string.authentication_method_windows_based);
		String sharePointOnlineMethodName = this.getString(R.string.authentication_method_office_365);
		String formsMethodName = this.getString(R.string.authentication_method_forms_based);
		String webLoginMethodName = this.getString(R.string.authentication_method_web_login);
		
		this.authMethodsByLabel.put(windowsMethodName, AuthType.WindowsBased);
		this.authMethodsByLabel.put(sharePointOnlineMethodName, AuthType.SharePointOnline);
		this.authMethodsByLabel.put(formsMethodName, AuthType.FormsBased);
		this.authMethodsByLabel.put(webLoginMethodName, AuthType.WebLogin);
		
		result.add(windowsMethodName);
		result.add(sharePointOnlineMethodName);
		result.add(formsMethodName);
		result.add(webLoginMethodName);
		
		return result;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// force a cancel operation if one is in-progress
		if (this.testTask != null) this.testTask.cancel();		
	}
	
	@Override
	protected void onDestroy()
	{		
		// Dismissing before destruction keeps the dialog's window from outliving the activity.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		progressDialog = null;
		super.onDestroy();
	}		
				
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Runs again after each invalidateOptionsMenu from the spinner listener, so the test item
		// follows the selected method.
		updateMenuItems(menu);
		return true;
	}
	
	private void cancelAndFinish()
	{
		this.setResult(RESULT_CANCELED);
		AddSiteActivity.this.finish();
	}
	
	private void saveSite()
	{			
		// confirm connection; without one the user may choose to save anyway
		if (!ConnectivityMonitor.getInstance().isConnected())
		{
			// Passing save=true makes the dialog offer to save without a test; confirming calls
			// finishWithSite directly.
			showConnectionErrorDialog(true, true);
			return;
		}
		
		// For methods that are not web login, the test runs with save=true. That skips the
		// connectivity recheck and marks the account validated before finishing.
		if (!requiresCredentials())
		{
			// test connection, save and exit
			testConnection(true);
		}
		else
		{
			// launch WebView to handle authentication sequence
			//			on success, return to this screen and evaluate inputs
			//			and save automatically
			openWebAuthentication();
		}
	}

	private void openWebAuthentication()
	{
		Intent intent = new Intent(this, WebAuthenticationActivity.class);
		intent.putExtra("TargetUrl", this.siteModel.getSiteUrl());
		// Request code 0 is the one onActivityResult checks; only RESULT_OK goes on to
		// testConnection(true).
		startActivityForResult(intent, 0); 
	}

	private boolean trySaveSite(boolean validate)
	{
		// Returns false when the URL is invalid, when validate is set and the name is empty, or
		// when storing the account throws; the matching dialog is shown here.
		boolean saved = true;
		
		this.validateInputs();
		
		// Read after validateInputs, so a scheme it prepended to the field is included before
		// normalizing.
		String url = AddSiteActivity.normalizeSiteUrl(this.siteUrlText.getText().toString());
		String name = this.siteNameText.getText().toString();
		
		if (url == null)
		{
			showInvalidSiteDialog();
			saved = false;					
		}
		else if (validate && TextUtils.isEmpty(name))
		{	
			// With validate false, as from onTestConnection, an empty name is allowed, so a
			// connection can be tested before the site is named.
			showInvalidSiteDialog();
			saved = false;					
		}
		else
		{					
			// The id is reset to -1 on every call; finishWithSite later returns whatever getId()
			// holds after addSite.
			this.siteModel.setId(-1);
			this.siteModel.setTitle(name);
			this.siteModel.setSiteUrl(url);
			
			// Writes the normalized root back into the field, so a pasted list page URL shows as
			// its site root.
			this.siteUrlText.setText(this.siteModel.getSiteUrl());
			
			// Null when the spinner has no selection, and the scope is then set to null.
			AuthType method = this.selectedAuthMethod();				
			this.siteModel.setScope(method);
			
			try
			{				
				saveAccount();						
			}		
			catch (DataManagerException ex)
			{
				Dialogs.showError(this, ex, null);
				saved = false;
			}					
		}				
				
		return saved;
	}

	/**
	 * Reuses the ItemFields from getAccount when present and creates one only when it is null. The
	 * item is stored back with setAccount, and testConnection(true) later reads it through
	 * getAccount().
	 */
	private void saveAccount() throws DataManagerException
	{
		DataManager syncService = ServiceLocator.getSyncService();				
		
		// define account item
		String domain = this.accountDomainText.getText().toString();
		String username = this.accountUsernameText.getText().toString();
		String password = this.accountPasswordText.getText().toString();
		
		// create or reuse account
		ItemFields item = this.siteModel.getAccount();
		// A reused item goes through updateAccount and a new one through saveAccount; the password
		// is passed alongside and is not set on the item.
		boolean added = (item == null);		
		if (added) item = new ItemFields();
		
		// Domain and username are kept in path and kind. hidden is reset to false on each save and
		// set to true by a successful saving test.
		item.setPath(domain);
		item.setKind(username);
		item.setHidden(false);				
		
		// save account info
		if (added) syncService.saveAccount(item, password);
		else syncService.updateAccount(item, password);
		
		this.siteModel.setAccount(item);
	}

	private AuthType selectedAuthMethod()
	{
		Object method = this.siteAuthMethodSpinner.getSelectedItem();
		// Null when nothing is selected or the label is not in the map.
		return this.authMethodsByLabel.get(method);
	}	

	private void showInvalidSiteDialog()
	{
		CustomAlertBuilder builder = new CustomAlertBuilder(this);
		builder.setTitleResId(R.string.add_site_connection_warning_title);			
		builder.setIconResId(R.drawable.ic_error_portal_small);
		builder.setMessageResId(R.string.add_site_invalid_name_or_site);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}	
	
	private void showConnectionErrorDialog(boolean save, final boolean validate)
	{
		CustomAlertBuilder builder = new CustomAlertBuilder(this);
		builder.setTitleResId(R.string.add_site_connection_warning_title);					
		builder.setIconResId(R.drawable.ic_error_connection_small);
		
		if (save)
		{
			// Replaces the connection icon set above for the save variant.
			builder.setIconResId(R.drawable.ic_error_portal_small);
			builder.setMessageResId(R.string.add_site_no_connection_warning);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	    {
	      @Override
	      public void onClick(DialogInterface dialogInterface, int i)
	      {
	      	finishWithSite();
	      }
	    });
			builder.setNegativeButton(R.string.no, null);
		}
		else
		{
			builder.setMessageResId(R.string.add_site_no_connection_message);
			builder.setNegativeButton(android.R.string.cancel, null);
			// Retry reruns testConnection with the caller's flag, which this method receives as
			// validate and testConnection uses as save.
			builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
	    {
	      @Override
	      public void onClick(DialogInterface dialogInterface, int i)
	      {
	      	testConnection(validate);
	      }
	    });
		}
		builder.show();
	}
	
	private void showTestResult(boolean succeeded, DataManagerException ex, final boolean validate)
	{
		if (succeeded)
		{
			CustomAlertBuilder builder = new CustomAlertBuilder(this);		
			String message = getString(R.string.add_site_test_connection_succeeded);
			builder.setTitleResId(R.string.add_site_title);					
			builder.setMessage(message);					
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
		else
		{
			if (ex != null)
			{
				ClickAction retryAction = new ClickAction()
				{				
					@Override
					public void onAction()
					{						
						testConnection(validate);
					}					
				};
				
				// Silent causes get a change-password prompt that names the URL currently in the
				// field, with the retry action attached.
				if (ServiceException.isSilentCause(ex))
				{
					String message = String.format(this.getResources().getString(R.string.change_user_password_message), siteUrlText.getText().toString());
					Dialogs.showErrorAlert(
						this,
						message, 
						android.R.string.ok, 
						ex.getErrorCode(), 
						retryAction,
						ex);
				}
				else
				{
					Dialogs.showError(this, ex, retryAction, true);
				}						
			}
			else
			{
				// A failure without an exception falls back to a generic application error.
				Dialogs.showErrorCode(this, ErrorType.GENERIC_APPLICATION_ERROR, 
					R.string.add_site_test_connection_failed);				
			}					
		}
	}
	
	private void testConnection(final boolean save)
	{			
		// use guarded test connection to avoid multiple concurrent executions
		if (this.connectionState == ConnectionState.NotStarted)
		{					
			// save=true skips the connectivity check. When save is false and there is no
			// connection, the retry dialog shows instead. While a test is InProgress nothing
			// happens at all.
			if (save || ConnectivityMonitor.getInstance().isConnected())
			{
				this.connectionState = ConnectionState.InProgress;
				this.progressDialog = new ProgressDialog(this);
					
				String message = getString(R.string.testing_connection);
				progressDialog.setMessage(message);					
							
				this.testTask = new AsyncOperation<Void, Void, Void>()
				{
					@Override
					protected Void runOperation(SyncMode syncMode, Void... params) throws DataManagerException
					{
						// test connection; when saving, also mark the stored account validated
						DataManager syncService = ServiceLocator.getSyncService();
						syncService.verifyCredentials(siteModel, syncMode);
						if (save)
						{
							// mark validated
							ItemFields account = siteModel.getAccount();
							// Requires saveAccount to have run, through a successful trySaveSite,
							// so that getAccount is not null here.
							syncService.markAccountValidated(account.getSortOrder());
							// After a validating test the account item is flagged hidden, undoing
							// the false that saveAccount set.
							account.setHidden(true);
						}
						return null;
					}
					
					@Override
					protected void onDone(boolean success, Void result, DataManagerException ex)
					{
						// Reset first so that a retry from the result dialog can start a new test.
						resetTestState();

						if (success)
						{
							if (save)
							{
								// The saving test passed: store the site and return RESULT_OK.
								finishWithSite();
							}
							else
							{
								showTestResult(true, null, save);
							}
						}
						else
						{
							showTestResult(false, ex, save);
						}
					}
					
					@Override
					protected void onCancelledCallback()
					{
						resetTestState();
					}
					
					// Shared by the completion and cancellation paths; puts the activity back to
					// NotStarted and drops the dialog and task references.
					private void resetTestState()
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						progressDialog = null;
						
						testTask = null;
						connectionState = ConnectionState.NotStarted;
					}
				};
					
				// Backing out of the progress dialog cancels the running task; the state check
				// skips the cancel once the task has reset.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{					
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (connectionState == ConnectionState.InProgress)
						{
							testTask.cancel();
						}						
					}
				});
				
				this.progressDialog.show();
				testTask.execute();
			} else
				showConnectionErrorDialog(false, save);
		}
	}	

	private void finishWithSite()
	{
		DataManager syncService = ServiceLocator.getSyncService();
		syncService.addSite(this.siteModel);
		
		// Reuses the launching intent as the result and adds the siteId extra to it.
		Intent result = this.getIntent();
		// The siteId extra takes the value of getId() after registerResource has run.
		result.putExtra("siteId", this.siteModel.getId());
		
		this.setResult(RESULT_OK, result);
		AddSiteActivity.this.finish();
	}	

	public static boolean isValidSiteUrl(String url)
	{
		boolean result = true;
		
		// Null, empty and whitespace-only inputs are invalid.
		if (TextUtils.isEmpty(url) || TextUtils.getTrimmedLength(url) == 0)
		{
			result = false;
		}
		else
		{
			String cleanUrl = null;
			
			try
			{
				// How the URL is normalized depends on isSharePointHost; a result whose URI has no
				// host is rejected.
				cleanUrl = StringUtils.normalizeUrl(url, AddSiteActivity.isSharePointHost(url));
				URI uri = new URI(cleanUrl);
				if (uri.getHost() == null)
				{
					result = false;
				}
			}
			catch (URISyntaxException ex)
			{
				result = false;				
			} 
			catch (MalformedURLException e)
			{	
				result = false;			
			}				
									
			if (result)
			{
				// Rejects only when the normalized URL splits on '/' into exactly three parts and
				// the last one is SitePages, Lists or Forms.
				String[] segments = cleanUrl.split("/");
				if (segments.length == 3)
				{
					String lastSegment = segments[segments.length - 1];
					
					// check valid segment
					if ("SitePages".equals(lastSegment) ||
						"Lists".equals(lastSegment) ||
						"Forms".equals(lastSegment))
					{
						// invalid site: /SitePages, /Lists, /Forms
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	public static String normalizeSiteUrl(String siteUrl)
	{
		String result;
				
		// Returns null for invalid input, otherwise the value cut back to its site root by
		// trimToSiteRoot.
		if (!AddSiteActivity.isValidSiteUrl(siteUrl))
		{
			// invalid site format
			result = null;							
		}
		else
		{
			result = AddSiteActivity.trimToSiteRoot(siteUrl);
		}
		
		return result;
	}

	private static boolean isSharePointHost(String host)
	{
		boolean result;
		
		Uri uri = Uri.parse(host);		
		String authority = uri.getAuthority();
		
		// mitigate URLs with no scheme
        if (authority == null)
        {
        	// Without a scheme Uri.parse leaves the host in the path. Example: 'host/sites/a' has
        	// no authority, so its path 'host/sites/a' is used as the authority and tested for the
        	// substring.
        	String path = uri.getPath();            	
        	if (path != null && !path.startsWith("/"))
        	{
        		authority = path;
        	}
        }
                 
        result = (authority == null)
        	? false
        	: authority.contains(".sharepoint.com");				
        
		return result;
	}

	private static String trimToSiteRoot(String location)
	{		
		String result;
		
		// trim links specific to apps, project, site apps, etc. to collect only
		// 		the site root URL
		try
		{
			result = StringUtils.normalizeUrl(location, AddSiteActivity.isSharePointHost(location));
		}
		catch (URISyntaxException ex)
		{
			// The only caller, normalizeSiteUrl, runs the same normalizeUrl call inside
			// isValidSiteUrl first; any failure here is rethrown unchecked.
			throw new RuntimeException(ex);
		} 
		catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
		
		String[] segments = result.split("/");
		String lastSegment;
		// counter is the length of the kept prefix; walking from the end, each scanned segment and
		// its slash are subtracted until a marker segment is met.
		int found = segments.length, counter = result.length();						
		for(int i = segments.length - 1; i >= 0 ; i--)
		{
			lastSegment = segments[i];
			if ("SitePages".equals(lastSegment) ||
				"Lists".equals(lastSegment))
			{
				counter -= lastSegment.length() + 1;
				found = i;
				break;
			}
			// Forms also drops its parent segment, so '.../site/Docs/Forms/AllItems.aspx' is cut
			// back to '.../site'.
			if ("Forms".equals(lastSegment))
			{
				counter -= (lastSegment.length() + segments[i - 1].length()  +  2);
				found = i - 1;
				break;
			}
			counter -= lastSegment.length() + 1;
		}
		
		// With no marker segment, a last segment whose extension is in WEB_EXTENSIONS is stripped.
		// Example: '.../site/default.aspx' becomes '.../site' when that extension is listed.
		if (found < segments.length)
		{
			result = result.substring(0, counter); 
		}
		else
		{
			String ext = UriUtils.getFileExtension(result);
			if (Constants.WEB_EXTENSIONS.contains(ext))
			{
				int idx = result.lastIndexOf("/");
				if (idx != -1)
					result = result.substring(0, idx);
			}
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result, such as the user backing out, leaves the form as it was.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			testConnection(true);  
		}
	}
	
	@Override
	protected void onCancel3()
	{
		cancelAndFinish();
	}
	
	@Override
	protected void onDone()
	{
		// Validated save: trySaveSite requires a name, then saveSite checks connectivity and
		// chooses between a test and web authentication.
		if (trySaveSite(true))
			this.saveSite();
	}	
	
	@Override
	protected void onTestConnection()
	{
		// The name may be empty here; testConnection(false) shows the result dialog instead of
		// finishing.
		if (trySaveSite(false))
			this.testConnection(false);
	}
		
	private void updateMenuItems(Menu menu)
	{
		// requiresCredentials is true only for web-login methods, so for them the test item is
		// removed and Done is the only way forward.
		boolean requiredCredentials = requiresCredentials();
		MenuItem testItem = menu.findItem(R.id.testConnection); 
		if (testItem != null)
		{
			testItem.setEnabled(!requiredCredentials);
			testItem.setVisible(!requiredCredentials);
		}
	}

	private boolean requiresCredentials()
	{
		boolean result = false;
		
		AuthType method = this.selectedAuthMethod();
		if (method != null)
		{
			result = AuthType.isWebLogin(method);								
		}
		
		return result;
	}
	
	private void updateCredentialVisibility()
	{					
		// GONE rather than INVISIBLE, so the layout collapses the hidden inputs; labels not found
		// in the layout are skipped.
		int visibility = requiresCredentials() ? View.GONE : View.VISIBLE;
		
		this.accountUsernameText.setVisibility(visibility);
		this.accountPasswordText.setVisibility(visibility);
		this.accountDomainText.setVisibility(visibility); 	

		int[] labelIds = { 
			R.id.account_username_label,
			R.id.account_password_label,			
			R.id.account_domain_label };
		
		View label;
		for (int labelId : labelIds)
		{
			label = findViewById(labelId);
			if (label != null)
				label.setVisibility(visibility);
		}
	}	
	
	private class AuthMethodSelectedListener implements AdapterView.OnItemSelectedListener
	{					
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
		{						
			// Makes the framework call onPrepareOptionsMenu again, which refreshes the test item.
			invalidateOptionsMenu();
			updateCredentialVisibility();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parentView)
		{
			
		}	
	}
}
