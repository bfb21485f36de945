/*
 * Adapts a list of FieldModel objects into editable cells built by CellFactory, with one view type
 * per control type. Each cell reports edits and dialog requests back to this adapter. The adapter
 * writes a new value into the matching model and forwards it to the ItemEventListener, and it
 * passes dialogs on to the DialogResultListener.
 */
package com.lorvotor.shareplus.ui;

import android.app.DialogFragment;
import android.content.Context;

import com.lorvotor.shareplus.ui.edit.BaseCell;
import com.lorvotor.shareplus.ui.edit.CellFactory;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.util.ItemAdapter;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;

import java.util.List;

public class FieldCellAdapter extends ItemAdapter<FieldModel> implements FragmentDialogListener {
	private ItemEventListener listener;
	private DialogResultListener dialogHost;
	
	public FieldCellAdapter(List<FieldModel> items, Context c, ItemEventListener listener, DialogResultListener dialogHost) {
        super(items, c);
        this.listener = listener;
        this.dialogHost = dialogHost;
    }
	
	@Override
	public final long getItemId(int position) {
		// Positions double as ids.
		return position;
	}
	
	@Override
	public final RowItem<FieldModel> createHolder(int position) {
		BaseCell holder = CellFactory.getInstance().createCell(this.getItems().get(position));
		// Edits and dialog requests from the cell return through onItemChanged and showDialog.
		holder.setListener(this);
		return holder;
	}
	
	@Override
	public final int getViewTypeCount() {
		return CellFactory.getInstance().getPrototypeCount();
	}
	
	@Override
	public final int getItemViewType(int position) {
		// Android requires this to be below getViewTypeCount, so control type codes must stay
		// within CellFactory's prototype count.
		return this.items.get(position).getControlType().getCode();
	}

	@Override
	public final void onItemChanged(final String fieldDescription, Object value) {
		// Only the first model with a matching description receives the value; any duplicates keep
		// their old value.
		CollectionUtils.findFirst(this.getItems(), new Predicate<FieldModel>() {
			@Override
			public boolean matches(FieldModel objItem) {
				return objItem.getDescription().equals(fieldDescription);
			}
		}).setValue(value);
		this.listener.onItemChanged(fieldDescription, value);
	}

	@Override
	public final void showDialog(DialogFragment dialog, String tag) {
		// Hands the dialog to onDialogResult instead of showing it here.
		this.dialogHost.onDialogResult(dialog, tag);
	}
}
