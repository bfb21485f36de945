/*
 * Shows one related item with its title, optional description and icon, and runs the item's
 * command when tapped. Whether the separator line shows is fixed when the cell is created, from
 * the adapter's comparison with the last position, and is applied once in initView. bind refreshes
 * the text, icon and click handling for each item.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.model.ItemHolder;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class RelatedItemCell implements RowItem<Object> {
	
	private View rootView;
	private CommandContext clickHandler;
	private TextView titleView;
	private TextView descriptionView;
	private IconSubicon iconView;
	/**
	 * False when the cell was created for the last position.
	 */
	private boolean showSeparator;
	
	@Override
	public RowLayout duplicate() throws CloneNotSupportedException {
		return copy();
	}
	
	@Override
	public RowItem duplicateTyped() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	public RelatedItemCell(CommandContext clickHandler, boolean showSeparator){
		this.clickHandler = clickHandler;
		this.showSeparator = showSeparator;
	}
	
	@Override
	public void initView(View cellView) {
		this.rootView = cellView;
		this.titleView = (TextView)cellView.findViewById(R.id.common_cell_title);
		this.descriptionView = (TextView)cellView.findViewById(R.id.common_cell_description);
		this.iconView =  (IconSubicon)cellView.findViewById(R.id.common_cell_icon);
		cellView.findViewById(R.id.item_related_item_separator_line).setVisibility(this.showSeparator ?  View.VISIBLE : View.GONE);
	}

	@Override
	public void bind(Object item) {
		final ItemHolder holder = (ItemHolder)item;
		FavoriteItem related = holder.getItem().getFavoriteItem();
		this.titleView.setText(related.getTitle());
		String description = related.getDescription();
		// Visibility is set in both branches so that a hidden state from an earlier bind never
		// carries over to the next bound item.
		if(org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) description))
			this.descriptionView.setVisibility(View.GONE);
		else{
			this.descriptionView.setText(description);
			this.descriptionView.setVisibility(View.VISIBLE);
		}
		String iconUrl = related.getIconName();
		// The icon name is turned into a drawable resource id using the click handler's context.
		this.iconView.setIconResource(IconResolver.resolveDrawableId(this.clickHandler.getContext(), iconUrl));
		// The listener is replaced on every bind, and the captured final holder makes a tap act on
		// the item bound most recently.
		this.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up the command for this item in the shared registry and runs it with the
				// click handler.
				CommandRegistry.getInstance().forItem(holder.getItem()).execute2(clickHandler);
			}
		});
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.item_detail_related_item;
	}

	public RelatedItemCell copy() throws CloneNotSupportedException {
		return (RelatedItemCell)super.clone();
	}

}
