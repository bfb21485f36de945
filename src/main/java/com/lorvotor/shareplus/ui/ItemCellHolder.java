/*
 * Row holder for one list in a list of lists. It shows the list's label and icon, a sync-status
 * badge, and a subtitle derived from the sync state. Taps go to an OnItemActionListener together
 * with the row's button. Copies made through clone, duplicate or duplicateTyped all go through
 * copy. initView must run on a new view before bindItem, because bindItem writes to titleView and
 * subtitleView.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListTemplate;
import com.lorvotor.shareplus.field.ListSyncStatus;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class ItemCellHolder extends CellViewHolder implements RowItem {

	public SpList item;

	public TextView titleView;

	public TextView subtitleView;

	public OnItemActionListener listener;

	@Override
	public void onItemClicked(Object item) {
		notifyItemClicked((SpList) item);
	}

	@Override
	public void bind(Object item) {
		bindItem((SpList) item);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public RowItem duplicateTyped() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public RowLayout duplicate() throws CloneNotSupportedException {
		return copy();
	}

	public ItemCellHolder(OnItemActionListener listener) {
		this.listener = listener;
	}

	public void bindItem(SpList item) {
		this.item = item;

		titleView.setText(item.getLabel2());

		IconSubicon subicon = getIconView();
		subicon.setIconResource(IconResolver.getIconForLibrary(subicon.getContext(), this.item));

		ListSyncStatus status = item.getSyncStatus();
		// The sync badge is shown only for a settled status; other states hide it.
		if (status.isSettled()) {
			subicon.setSyncIcon(status.getIcon());
			subicon.setSyncIconVisibility(View.VISIBLE);
		} else {
			subicon.setSyncIconVisibility(View.GONE);
		}

		subtitleView.setText(getSyncStateText(subtitleView.getContext().getResources(), this.item));
		bindClick(this.item);
	}

	/**
	 * Maps each sync state to the subtitle text; a state not listed in the switch leaves the empty
	 * string.
	 */
	private String getSyncStateText(Resources res, SpList item) {
		ListSyncStatus status = item.getSyncStatus();

		String text = "";
		switch (status.getState()) {
			case OfflineSupportNotEnabled:
				text = getItemCountText(res, item);
				break;

			case Pending:
				// An active pending sync shows the pending label; an inactive one falls back to
				// the item count text.
				text = status.isActive() ? res.getString(R.string.sync_list_download_state_pending)
						: getItemCountText(res, item);
				break;

			case ProcessingItems:
				text = res.getString(R.string.sync_list_download_state_processing_items);
				break;
			case ProcessingDocuments:
				text = res.getString(R.string.sync_list_download_state_processing_documents);
				break;

			case FinishedOk: {
				int count = status.getItemCount();
				// The count picks the plural form and fills it in; for example, in English 1 gives
				// the singular form and 12 the plural.
				text = res.getQuantityString(R.plurals.items_count, count, count);
			}
			break;

			case PartialOk:
				// Partial success shows the same label as an active pending sync.
				text = res.getString(R.string.sync_list_download_state_pending);
				break;

			case FinishedError: {
				// Uses the error count rather than the item count for the plural.
				int count = status.getErrorCount();
				text = res.getQuantityString(R.plurals.sync_list_standalone_error_count, count, count);
			}
			break;

			case CredentialsNeeded:
				text = res.getString(R.string.authentication_error_title);
				break;
		}
		return text;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_cell;
	}

	/**
	 * Shared by every copying method; super.clone is the one inherited through CellViewHolder.
	 */
	public ItemCellHolder copy() throws CloneNotSupportedException {
		return (ItemCellHolder) super.clone();
	}

	@Override
	int getButtonId() {
		return R.id.overflow_button;
	}

	@Override
	int getIconId() {
		return R.id.icons_container;
	}

	public void notifyItemClicked(SpList item) {
		// Hands the listener the row's button from getButton as the toolbox view; without a
		// listener the tap is ignored.
		if (this.listener != null)
			this.listener.onItemAction(item, getButton());
	}

	private String getItemCountText(Resources res, SpList item) {
		ListSyncStatus syncStatus = item.getSyncStatus();
		String text;
		// External lists show a fixed text instead of any count.
		if (item.getListTemplate() == SpListTemplate.SPListTemplateExternalList) {
			text = res.getString(R.string.external_list_count);
		} else {
			int cnt = item.getItemCount();
			// Added items are added to the count, e.g. 3 items plus 2 added shows 5; a total of
			// 0 shows the no-items text instead.
			cnt += syncStatus.getAddedCount();

			if (cnt == 0)
				text = res.getString(R.string.no_items);
			else text = res.getQuantityString(R.plurals.items_count, cnt, cnt);
		}
		return text;
	}

	public static interface OnItemActionListener {

		void onItemAction(SpList item, View toolbox);
	}

	@Override
	public void initView(View view) {
		// Base-class views are bound first, then the title and subtitle views that bindItem writes
		// to.
		bindViews(view);
		titleView = (TextView) view.findViewById(R.id.item_title);
		subtitleView = (TextView) view.findViewById(R.id.item_subtitle);
    }
}
