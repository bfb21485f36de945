/*
 * Immutable description of an action button: a label string resource, a click listener, and a
 * visibility derived from that listener.
 */
package com.lorvotor.ui;

import android.view.View;

public class ActionItem {
	private final int labelResId;
	private final View.OnClickListener listener;
	private final int visibility;

	public ActionItem(int labelResId, View.OnClickListener listener) {
		this.labelResId = labelResId;
		this.listener = listener;
		// A null listener yields GONE, so passing null keeps the button hidden.
		this.visibility = listener == null ? View.GONE : View.VISIBLE;
	}

	public final int getLabelResId() {
		return labelResId;
	}

	public final View.OnClickListener getListener() {
		return listener;
	}

	public final int getVisibility() {
		return visibility;
	}
}
