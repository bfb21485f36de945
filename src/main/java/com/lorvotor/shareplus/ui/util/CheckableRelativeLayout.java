/*
 * Relative layout that stores a checked flag and adds state_checked to its drawable state while
 * checked, so state-list drawables on it show the flag.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private static final int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };
	private boolean checked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		checked = false;
	}

	@Override
	public final boolean isChecked() {
		return checked;
	}

	@Override
	public final void setChecked(boolean isChecked) {
		// The drawable state is refreshed only when the value actually changes.
		if (isChecked != checked) {
			checked = isChecked;
			refreshDrawableState();
		}
	}

	@Override
	public final void toggle() {
		setChecked(!checked);
	}

	@Override
	public final int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked before it is merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE);
		}

		return drawableState;
	}
}
