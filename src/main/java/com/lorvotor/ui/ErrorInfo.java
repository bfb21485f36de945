/*
 * Immutable bundle of everything AsyncView.setErrorInfo shows: an icon resource, a title, a
 * message, an optional extra view, and optional retry and report actions. A null action hides its
 * button, and a null content view leaves the custom area empty.
 */
package com.lorvotor.ui;

import android.view.View;

public class ErrorInfo {
	private final int iconResId;
	private final CharSequence title;
	private final CharSequence message;
	private final View contentView;
	private final ActionItem retryAction;
	private final ActionItem reportAction;

	public ErrorInfo(int iconResId, CharSequence title, CharSequence message, View contentView,
			ActionItem retryAction, ActionItem reportAction) {
		this.iconResId = iconResId;
		this.title = title;
		this.message = message;
		this.contentView = contentView;
		this.retryAction = retryAction;
		this.reportAction = reportAction;
	}

	public final int getIconResId() {
		return iconResId;
	}

	public final CharSequence getTitle() {
		return title;
	}

	public final CharSequence getMessage() {
		return message;
	}

	public final View getContentView() {
		return contentView;
	}

	public final ActionItem getRetryAction() {
		return retryAction;
	}

	public final ActionItem getReportAction() {
		return reportAction;
	}
	
}
