/*
 * ErrorInfo whose report action is always a SupportItem that passes the given exception to the
 * error handler when clicked.
 */
package com.lorvotor.ui;

import android.view.View;

public class ExceptionErrorInfo extends ErrorInfo {
	public ExceptionErrorInfo(int iconResId, CharSequence title, CharSequence message, View contentView,
			ActionItem retryAction, Exception exception) {
		super(iconResId, title, message, contentView, retryAction, new SupportItem(exception));
	}
}
