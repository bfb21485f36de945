package com.lorvotor.shareplus.ui.util;

import android.content.DialogInterface;
import android.view.View;

/**
 * One action that serves both as a view click listener and a dialog button listener; both routes
 * ignore their arguments and call onAction.
 */
public abstract class ClickAction implements DialogInterface.OnClickListener, View.OnClickListener {
	
	/**
	 * Submit the view or dialog action.
	 */
	@Override
	public final void onClick(final View v) {
		onAction();
	}
	
	/**
	 * Submit the view or dialog action.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		onAction();
	}

	/**
	 * Implementation that is invoked when submit the view or dialog action.
	 */
	protected abstract void onAction();
}
