/*
 * Section header view that inflates its layout into itself and shows the title text given by its
 * XML attribute.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

public final class AddServerSectionView extends LinearLayout {
	public AddServerSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.add_server_section_view, this, true);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AddServerSectionView, 0, 0);
		// Index 0 is the first attribute in the AddServerSectionView styleable. An unset attribute
		// yields null, which leaves the title empty.
		String text = attributes.getString(0);
		attributes.recycle();

		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(text);
	}
}
