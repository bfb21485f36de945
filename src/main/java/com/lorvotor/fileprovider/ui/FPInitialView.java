/*
 * Fills an AsyncView's error state from an FPException, using the handler that
 * ErrorHandlerRegistry finds for that exception to choose the icon, the title, whether a retry
 * button appears and whether the exception itself is carried in the error info.
 */
package com.lorvotor.fileprovider.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.ui.ActionItem;
import com.lorvotor.ui.AsyncView;
import com.lorvotor.ui.ErrorInfo;
import com.lorvotor.ui.ExceptionErrorInfo;

/**
 * Initial view that shows a file provider exception, with an optional retry action.
 */
public final class FPInitialView extends AsyncView {

	public FPInitialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showException(FPException exception, ClickAction action) {
		SmbInputValidator handler = ErrorHandlerRegistry.getInstance().findHandler(exception);
		int iconResId = handler.getErrorIconRes();
		int titleResId = handler.getTitleResId();
		String title = getContext().getString(titleResId);
		// The description is the exception's localized message, not a resource string.
		String description = exception.getLocalizedMessage();
		ActionItem actionItem = null;
		// The retry action is attached only when the handler marks the error retryable; otherwise
		// the passed ClickAction is never used.
		if (handler.isRetryable()) {
			actionItem = new ActionItem(R.string.retry, action);
		}
		ErrorInfo info;
		if(handler.hasSupportOption()) {
			// ExceptionErrorInfo keeps the exception for the support option; plain ErrorInfo gets
			// null in that slot.
			info = new ExceptionErrorInfo(iconResId, title, description, null, actionItem, exception);
		} else {
			info = new ErrorInfo(iconResId, title, description, null, actionItem, null);
		}
		setErrorInfo(info);
	}
}
