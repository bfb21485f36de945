/*
 * A grid cell for one site view. bindItemData sets the title, hides the subtitle, shows a fixed
 * view icon without a sync badge, and calls bindClick to wire the overflow button. A click on it
 * goes through onItemClicked and notifyItemClicked to the OverflowListener, with the button as the
 * popup anchor. clone, duplicate and duplicateTyped all return copy(), which casts super.clone().
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class WebItemCell extends CellViewHolder implements RowItem
{
	public static interface OverflowListener
	{
		void onOverflowClick(SiteLibrary item, View anchor);
	}

	public TextView titleView;
	public TextView subtitleView;
	public SiteLibrary item;
	/**
	 * May be null; notifyItemClicked then does nothing.
	 */
	public OverflowListener listener;

	@Override
	public void onItemClicked(Object item)
	{
		// reports an overflow click anchored on the button. Data binding happens in bind.
		notifyItemClicked((SiteLibrary) item);
	}

	@Override
	public void bind(Object item)
	{
		bindItemData((SiteLibrary) item);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}

	@Override
	public RowItem duplicateTyped() throws CloneNotSupportedException
	{
		return copy();
	}

	@Override
	public RowLayout duplicate() throws CloneNotSupportedException
	{
		return copy();
	}

	public WebItemCell(OverflowListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void initView(View rootView)
	{
		// The base class's bindViews runs first. initView must come before bindItemData, which
		// uses both text views.
		bindViews(rootView);
		titleView = (TextView) rootView.findViewById(R.id.item_title);
		subtitleView = (TextView) rootView.findViewById(R.id.item_subtitle);
	}

	public final void bindItemData(SiteLibrary item)
	{
		this.item = item;

		titleView.setText(item.getLabel2());
		subtitleView.setVisibility(View.GONE);

		IconSubicon iconView = getIconView();
		iconView.setIconResource(R.drawable.ic_site_view);
		iconView.setSyncIconVisibility(View.GONE);
		bindClick((Object) this.item);
	}

	@Override
	public final int getLayoutId()
	{
		return R.layout.common_cell_with_overflow;
	}

	public final WebItemCell copy() throws CloneNotSupportedException
	{
		return (WebItemCell) super.clone();
	}


	@Override
	final int getButtonId()
	{
		return R.id.overflow_button;
	}

	@Override
	final int getIconId()
	{
		return R.id.icons_container;
	}

	public final void notifyItemClicked(SiteLibrary item)
	{
		if (listener != null)
		{
			listener.onOverflowClick(item, getButton());
		}
	}
}
