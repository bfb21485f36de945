/*
 * Turns data-layer errors into ErrorInfo panels on an AsyncView, each with an icon, title, message
 * and optional retry action. showException sends exceptions with a silent cause to a recovery flow
 * that depends on the site. Web-login sites get a change-password dialog, and other sites get an
 * inline access prompt whose login button submits credentials. Other exceptions are logged and
 * shown with a retry listener only when their ErrorType is recoverable. lastException is recorded
 * so reportable panels can attach it, and showErrorMessage clears it first.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.ui.dialogs.ChangePasswordDialogs;
import com.lorvotor.shareplus.ui.util.AccessPrompt;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.ui.ActionItem;
import com.lorvotor.ui.AsyncView;
import com.lorvotor.ui.ErrorInfo;
import com.lorvotor.ui.ExceptionErrorInfo;
import com.lorvotor.utils.ResourceStrings;

public class AsyncOperationView extends AsyncView
{
	/**
	 * Attached to reportable panels by showDialog; null after showErrorMessage.
	 */
	private Exception lastException;
	private Context context;
	
	public AsyncOperationView(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		context = pContext;
	}	
	
	public final void showErrorMessage(String message, boolean reportable)
	{			
		lastException = null;
		String title = getResources().getString(R.string.error);
		int iconRes = R.drawable.ic_error_general;
		showDialog(title, iconRes, message, null, reportable);
	}
	
	public final void showException(DataManagerException ex, final ClickAction retryAction)
	{										
		if (ServiceException.isSilentCause(ex))
		{
			ServiceException reason = (ServiceException)ex.getCause();
			showServiceException(ex.getErrorCode(), reason, retryAction);
		}
		else
		{
			Log.e("AsyncOperationView", ex.toLogString());
			String message = ex.getLocalizedMessage();
			View.OnClickListener resultListener;
			boolean reportable;
					
			lastException = ex;
			ErrorType errorType = ex.getErrorCode();
			
			String title = getResources().getString(errorType.getTitleRes());
			int iconRes  = errorType.getIconRes();
			
			reportable = errorType.isReportable();
			// Non-recoverable types still get an action item, but with a null listener.
			resultListener = (errorType.isRecoverable() ? retryAction : null);
			
			showDialog(title, iconRes, message, resultListener, reportable);
		}
	}
	
	private void showServiceException(final ErrorType errorType, final ServiceException ex, final ClickAction retryAction)
	{						
		final SiteSettings site = ex.getPortalConfig();
		
		// The site config travels on the ServiceException, and its scope picks the recovery path.
		if (AuthType.isWebLogin(site.getScope()))
		{										
			showSiteError(site, errorType, retryAction);
		}
		else
		{
			showAccessDialog(errorType, ex, retryAction);
		}
	}
	
	private void showSiteError(final SiteSettings site, ErrorType errorType, final ClickAction retryAction)
	{				
		setErrorInfo(ChangePasswordDialogs.create(
			context, 
			errorType, 
			site, 
			new ChangePasswordDialogs.ResultListener()
		{									
			@Override
			public void onResult(boolean succeded)
			{
				// Only a successful password change reruns the operation; onClick(null, 0) passes
				// no dialog.
				if (succeded)
				{					
					retryAction.onClick(null, 0);
				}
			}
		}));		
	}
	
	private void showAccessDialog(ErrorType errorType, final ServiceException ex, final ClickAction retryAction)
	{
		int iconRes = errorType.getIconRes();
		String title = ResourceStrings.getString2(errorType.getTitleRes());
		boolean reportable = errorType.isReportable();
		
		final View accessView = LayoutInflater.from(context).inflate(R.layout.access_dialog, null);
		final AccessPrompt accessPrompt = new AccessPrompt(
			getContext(), 
			ex.getPortalConfig(), 
			accessView, 
			new AccessPrompt.AccessCallback()
		{						
			// While credentials are submitted the view shows loading, and the error panel returns
			// when the attempt ends. Success reruns retryAction, and failure opens a separate
			// error dialog.
			@Override
			public void onStarted()
			{												
				showLoading();																
			}			
			
			@Override
			public void onFinished()
			{								
				showError();
			}
			
			@Override
			public void onSucceeded()
			{	
				retryAction.onClick(null, 0);
			}														
			
			@Override
			public void onFailed(DataManagerException ex)
			{
				Dialogs.showError(getContext(), ex, null, false);
			}
		});				
		Spanned message = Html.fromHtml(accessPrompt.getTitle());
		ActionItem retryActionInfo =
			new ActionItem(
				accessPrompt.getLoginLabel(), 
				new OnClickListener() {
					
				@Override
      	public void onClick(View view) {
      		accessPrompt.submit();
      	}												
			});
		
		// Reportable types keep the ServiceException on the panel; the others pass null.
		ErrorInfo errorInfo = reportable ? 
			new ExceptionErrorInfo(iconRes, title, message, accessView, retryActionInfo, ex) :
			new ErrorInfo(iconRes, title, message, accessView, retryActionInfo, null); 
		
		setErrorInfo(errorInfo);
	}
	
	private void showDialog(String title, int iconRes, String message, 
			View.OnClickListener resultListener, boolean reportable)
	{
		// Every panel built here labels its action Retry, even when the listener is null.
		int actionLabel = R.string.retry;		
		
		ActionItem action = new ActionItem(actionLabel, resultListener);
		
		ErrorInfo errorInfo = reportable ?
			new ExceptionErrorInfo(iconRes, title, message, null, action, lastException) :
			new ErrorInfo(iconRes, title, message, null, action, null); 
		
		setErrorInfo(errorInfo);
	}
	
	public final void hide()
	{
		hideStatus();
		setVisibility(View.GONE);		
	}
}
