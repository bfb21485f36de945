/*
 * Describes the layout of a site row and fills it from a SiteSettings. Copies of one prototype are
 * made through clone.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class SitesItemHolder implements RowItem {
	private ImageView icon;
	private TextView titleText;

	@Override
	public final void initView(View row) {
		this.titleText = (TextView) row.findViewById(R.id.sites_home_item_text);
		this.icon = (ImageView) row.findViewById(R.id.item_icon);
		// The icon background is the same for every site, so it is set once, when the views are
		// found.
		icon.setBackgroundResource(R.drawable.ic_portal);
	}

	/**
	 * The row title is the site's title.
	 */
	public final void bindSite(SiteSettings site) {
		this.titleText.setText(site.getTitle());
	}

	@Override
	public final int getLayoutId() {
		return R.layout.sites_item;
	}

	public final SitesItemHolder copy() throws CloneNotSupportedException {
		// Object.clone copies the fields as they are, so a copy shares view references with its
		// source until initView runs on it.
		return (SitesItemHolder) super.clone();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public RowLayout duplicate() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public RowItem duplicateTyped() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public void bind(Object arg0) {
		// The bound object must be a SiteSettings, or the cast fails.
		this.bindSite((SiteSettings) arg0);
	}
}
