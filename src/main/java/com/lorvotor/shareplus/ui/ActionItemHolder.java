package com.lorvotor.shareplus.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.SidebarItem;

/**
 * Row holder for sidebar actions with a label and optional icon.
 */
public class ActionItemHolder extends ListRowHolder {
	private TextView label;
	private ImageView icon;

	@Override
	public final void bindViews(View tagView) {
		this.label = (TextView) tagView.findViewById(R.id.action_text);
		this.icon = (ImageView) tagView.findViewById(R.id.action_icon);
	}

	@Override
	public final void bindItem(SidebarItem item) {
		setItem(item);
		this.label.setText(item.getLabel());

		// Icon resource 0 means no icon; the icon view is then hidden. Only an item with an
		// icon can attach its animation.
		if (item.getIconRes() != 0) {
			Drawable iconDrawable = this.icon.getContext().getResources()
					.getDrawable(item.getIconRes());
			this.icon.setImageDrawable(iconDrawable);
			this.icon.setVisibility(View.VISIBLE);

			if (item.hasAnimation())
				item.attachView(this.icon);
		} else {
			this.icon.setVisibility(View.GONE);
		}
	}

}
