/*
 * Lists sidebar entries as header rows and action rows, keeping only the enabled items from the
 * list given at construction. getView makes a HeaderItemHolder or ActionItemHolder for each new
 * row, stores it in the row's tag and rebinds it when the row is reused. onItemClick reads the
 * bound item back from that tag and runs its action on the host. Headers are reported as disabled,
 * so they cannot be tapped.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.model.SidebarItem;
import com.lorvotor.shareplus.ui.model.SidebarItemType;
import com.lorvotor.utils.CollectionUtils;

import java.util.List;

class SidebarAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private LayoutInflater inflater;
	private int headerLayout;
	private int actionLayout;
	private List<SidebarItem> items;
	private CommandContext host;

	SidebarAdapter(Context context, int headerLayout, int actionLayout,
			List<SidebarItem> items, CommandContext host) {
		this.inflater = LayoutInflater.from(context);
		this.headerLayout = headerLayout;
		this.actionLayout = actionLayout;
		// Every index used by this adapter refers to the filtered list.
		this.items = CollectionUtils.filterEnabled(items);
		this.host = host;
	}

	final void startAnimation() {
		for (SidebarItem item : this.items) {
			if (item.hasAnimation()) {
				item.startAnimation();
				// Only the first item with an animation is started; the loop stops there.
				break;
			}
		}
	}

	/**
	 * Stops only the first animated item found, mirroring startAnimation.
	 */
	final void stopAnimation() {
		for (SidebarItem item : this.items) {
			if (item.hasAnimation()) {
				item.stopAnimation();
				break;
			}
		}
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int index) {
		// Returns the index itself, not the SidebarItem.
		return index;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getViewTypeCount() {
		// Two view types let the list recycle header and action rows separately, so a recycled
		// view carries the holder type its row needs.
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return items.get(position).isHeader() ? 0 : 1;
	}

	@Override
	public final View getView(int index, View recycledView, ViewGroup parent) {
		ListRowHolder holder;
		View rowView;
		SidebarItem item = items.get(index);

		if (recycledView == null) {
			if (item.isHeader()) {
				holder = new HeaderItemHolder();
				rowView = inflater.inflate(headerLayout, parent, false);
			} else {
				holder = new ActionItemHolder();
				rowView = inflater.inflate(actionLayout, parent, false);
			}

			holder.bindViews(rowView);
			rowView.setTag(holder);
		} else {
			rowView = recycledView;
			// The holder stored in the tag is reused instead of looking the views up again.
			holder = (ListRowHolder) recycledView.getTag();
		}

		// bindItem also records the item on the holder, and onItemClick reads it back from there.
		holder.bindItem(item);
		return rowView;
	}

	@Override
	public final void onItemClick(AdapterView<?> arg0, View view, int index,
			long id) {
		// Header rows carry a HeaderItemHolder and are skipped.
		if (view.getTag() instanceof ActionItemHolder) {
			ActionItemHolder holder = (ActionItemHolder) view.getTag();
			SidebarItem item = holder.getItem();
			item.getAction().execute2(host);
		}
	}

	@Override
	public final boolean areAllItemsEnabled() {
		// Returning false makes the list consult isEnabled for each row.
		return false;
	}

	@Override
	public final boolean isEnabled(int position) {
		return items.get(position).getType() != SidebarItemType.Header;
	}

}
