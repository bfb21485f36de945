/*
 * Linear layout that copies its checked state onto every Checkable view found beneath it when it
 * is inflated from XML.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	/**
	 * Filled once in onFinishInflate. Views added later, or layouts built in code without
	 * inflation, receive no check state.
	 */
	private List<Checkable> checkables;
	private boolean checked;

	public CheckableLinearLayout(Context context) {
		super(context);
		checkables = new ArrayList<Checkable>();
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		checkables = new ArrayList<Checkable>();
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		checkables = new ArrayList<Checkable>();
	}

	@Override
	public final void setChecked(boolean isChecked) {
		checked = isChecked;

		// wire icon check state to host check state
		for (Checkable c : checkables) {
			c.setChecked(checked);
		}
	}

	@Override
	public final boolean isChecked() {
		return checked;
	}

	/**
	 * Toggling is ignored, so the state changes only through setChecked.
	 */
	@Override
	public final void toggle() {
		// noop
	}

	@Override
	protected final void onFinishInflate() {
		// Walks the direct children only. collectCheckables recurses into nested groups, and the
		// layout itself is never added.
		super.onFinishInflate();
		final int count = this.getChildCount();

		for (int i = 0; i < count; ++i) {
			View child = this.getChildAt(i);

			// collect all the views what implement Checkable
			collectCheckables(child);
		}
	}

	private void collectCheckables(View view) {
		if (view instanceof Checkable) {
			checkables.add((Checkable)view);
		}

		// A Checkable group is both added and searched, so its Checkable children are set too.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			final int childCount = group.getChildCount();

			for (int i = 0; i < childCount; ++i) {
				collectCheckables(group.getChildAt(i));
			}
		}
	}
}
