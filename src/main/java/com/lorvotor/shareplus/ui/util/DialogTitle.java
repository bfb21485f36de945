/*
 * After the normal measure, checks the layout's last line for ellipsized characters. If there are
 * any, it relaxes to two lines, applies the medium text size from the theme and measures again so
 * the new size takes effect.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

/**
 * A title that switches to two lines with medium text size when its single line gets ellipsized.
 */
public final class DialogTitle extends TextView {
	public DialogTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DialogTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogTitle(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Context context = getContext();

		Layout layout = getLayout();
		// The layout is null before the text has been laid out, and zero lines make ellipsisLine
		// -1, so both cases skip the change.
		if (layout != null) {
			int ellipsisLine = layout.getLineCount() - 1;
			if (ellipsisLine >= 0 && layout.getEllipsisCount(ellipsisLine) > 0) {
				setSingleLine(false);
				setMaxLines(2);

				TypedArray titleTextStyle = context.obtainStyledAttributes(null, R.styleable.TextAppearance,
					android.R.attr.textAppearanceMedium, android.R.style.TextAppearance_Medium);

				int size = titleTextStyle.getDimensionPixelSize(0, 0);
				// A size of 0 means the attribute was missing, so the current size is kept.
				if (size != 0) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}

				titleTextStyle.recycle();

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
