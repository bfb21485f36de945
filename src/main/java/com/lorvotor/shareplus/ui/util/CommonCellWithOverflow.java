/*
 * List cell that inflates the overflow-cell layout into a checkable relative layout. Unless its
 * XML attribute turns it off, the subtitle is ellipsized at the start.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

public final class CommonCellWithOverflow extends CheckableRelativeLayout {
	public CommonCellWithOverflow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CommonCellWithOverflow, 0, 0);

		boolean allowStart = attributes.getBoolean(0, true);
		attributes.recycle();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.common_cell_with_overflow, this, true);

		TextView itemSubTitle = (TextView)findViewById(R.id.item_subtitle);
		if (allowStart) {
			// Start ellipsizing keeps the end of the text, so a long subtitle such as
			// a/b/c/report.docx shows as …c/report.docx.
			itemSubTitle.setEllipsize(TextUtils.TruncateAt.START);
		}
	}
}
