/*
 * Binds a sidebar header row: a null or empty label hides the header text, otherwise the text
 * shows the label.
 */
package com.lorvotor.shareplus.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.SidebarItem;

public class HeaderItemHolder extends ListRowHolder {
	private TextView headerText;

	@Override
	public final void bindViews(View tagView) {
		this.headerText = (TextView) tagView.findViewById(R.id.header_text);
	}

	@Override
	public final void bindItem(SidebarItem item) {
		setItem(item);
		if (TextUtils.isEmpty(item.getLabel()))
			this.headerText.setVisibility(View.GONE);
		else {
			// Set back to visible because a recycled row may have hidden it for an earlier empty
			// label.
			this.headerText.setVisibility(View.VISIBLE);
			this.headerText.setText(item.getLabel());
		}
	}
}
