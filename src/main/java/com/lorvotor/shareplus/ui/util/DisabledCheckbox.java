/*
 * Checkbox that ignores touches. onTouchEvent reports them as unconsumed, so they pass to the
 * parent and the checked state changes only from code.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;

public class DisabledCheckbox extends CheckBox {
	public DisabledCheckbox(Context context) {
		super(context);
	}

	public DisabledCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisabledCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
