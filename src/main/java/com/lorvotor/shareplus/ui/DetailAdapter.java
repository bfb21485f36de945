/*
 * Maps each row object from DetailItemsBuilder to one of nine cell classes, using its position and
 * runtime type. An optional checked-out header sits at position 0 and the section title comes
 * directly after it. These indices must be recomputed whenever the list changes.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;

import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.model.ItemHolder;
import com.lorvotor.shareplus.ui.model.ModelConstants;
import com.lorvotor.shareplus.ui.model.ModelPlaceholder;
import com.lorvotor.shareplus.ui.model.PropertyModel;
import com.lorvotor.shareplus.ui.model.StringTriple;
import com.lorvotor.shareplus.ui.model.ValueHolder;
import com.lorvotor.shareplus.ui.util.ItemAdapter;
import com.lorvotor.shareplus.ui.util.RowItem;

import java.util.List;

public final class DetailAdapter extends ItemAdapter<Object> {

	/**
	 * Position of the checked-out header row, or -1 when there is none, so that no position ever
	 * matches it.
	 */
	private int headerIndex;
	private int firstItemIndex;
	/**
	 * Index of the last row, used to drop the separator under the final related item; -1 for an
	 * empty list.
	 */
	private int lastIndex;
	private SiteSettings listInfo;
	private boolean compact;
	private CommandContext clickHandler;
	
	public DetailAdapter(SiteSettings listInfo, List<Object> items, Context context, boolean hasCheckedOut, boolean compact, CommandContext clickHandler) {
		super(items, context);
		this.listInfo = listInfo;
		this.compact = compact;
		this.clickHandler = clickHandler;
		this.computeIndices(hasCheckedOut, items);
	}
	
	private void computeIndices(boolean hasCheckedOut, List<Object> items){
		this.headerIndex = hasCheckedOut ? 0 : -1;
		this.firstItemIndex = hasCheckedOut ? 1 : 0;
		this.lastIndex = items.size() - 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public RowItem<Object> createHolder(int viewType) {	
        // The argument is used as a list position: it is turned into a view type through
        // getItemViewType and compared with lastIndex. Types 0 to 8 each map to one cell class,
        // and type 2 falls through to PropertyCell.
        final int viewTypeValue = getItemViewType(viewType);				
		return viewTypeValue == 0 ? new DetailHeaderCell() : 
				(viewTypeValue == 1 ? new HeaderTitleCell(this.compact) :
					viewTypeValue == 4 ? new FooterCell() :
					viewTypeValue == 3 ? new RichTextPropertyCell(this.listInfo) : 
					viewTypeValue == 5 ? new SubtitleCell(this.compact) :
					(viewTypeValue == 6 ? new RelatedItemCell(this.clickHandler, viewType != this.lastIndex) : 
					(viewTypeValue == 7 ? new ProgressCell() : 
					(viewTypeValue == 8 ? new ErrorItemCell() : new PropertyCell(this.compact)))));
	}

	@Override
	public int getViewTypeCount() {
		return 9;
	}

	@Override
	public int getItemViewType(int position) {
		return 
				position == headerIndex ? 0 : 
					(position == firstItemIndex ? 1 : 
						findNonHeaderSubtype(position));
	}
	
	/**
	 * Any object that is not one of the five marker types must be a PropertyModel, otherwise the
	 * cast throws ClassCastException; rich-text properties get 3 and plain ones get 2.
	 */
	private int findNonHeaderSubtype(int position) {
		Object item = (Object)items.get(position);
        int typeValue = (item instanceof StringTriple)? 4 : 
        	(item instanceof ValueHolder? 5 : 
        		(item instanceof ItemHolder? 6 : 
        		(item instanceof ModelPlaceholder ? 7 : 
        		((item instanceof ModelConstants)? 8 : 
        		(((PropertyModel)item).isRichText() ? 3 : 2)))));
        return typeValue;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions that shift whenever rows move, so stable ids stay off.
		return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void refreshFrom(DetailItemsBuilder builder) {
		List<Object> items = builder.getItems();
		this.setItems(items);
		// Indices are recomputed after setItems so lastIndex reflects the new list, and before the
		// notification so the rebuilt cells see them.
		this.computeIndices(builder.hasCheckedOut(), items);
		this.notifyDataSetChanged();
	}

}
