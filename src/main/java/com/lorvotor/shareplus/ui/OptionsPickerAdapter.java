/*
 * Adapter for a list of option strings, each shown through an OptionCellHolder. A row's checked
 * state comes from checkedItems when its view is Checkable.
 */
package com.lorvotor.shareplus.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;

import com.lorvotor.shareplus.ui.util.RowLayout;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerAdapter extends BaseAdapter {


	/**
	 * Options are matched by string equality, so equal labels share one checked state.
	 */
	private ArrayList<String> checkedItems = new ArrayList<String>();
	private List<String> items;
	private LayoutInflater inflater;

	public OptionsPickerAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public final int getCount() {
		// items is null until setItems runs, so setItems must be called before the list asks for a
		// count.
		return items.size();
	}

	public final void setItems(List<String> items, boolean refresh) {
		this.items = items;
		// With refresh false the list is not told of the new items.
		if (refresh)
			notifyDataSetChanged();
	}

	private RowLayout newHolder() {
		RowLayout holder = new OptionCellHolder();
		return holder;
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return 1;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new view gets a fresh holder as its tag; recycled views reuse theirs.
		if (convertView == null) {
			RowLayout proto = newHolder();
			int layoutId = proto.getLayoutId();
			convertView = inflater.inflate(layoutId, parent, false);
			proto.initView(convertView);
			convertView.setTag(proto);
		}

		OptionCellHolder holder = (OptionCellHolder) convertView.getTag();
		String item = (String) getItem(position);
		holder.setDescription(item);

		// Views that don't implement Checkable keep no checked state.
		if (convertView instanceof Checkable) {
			boolean checked = checkedItems.contains(item);
			((Checkable) convertView).setChecked(checked);
		}

		return convertView;
	}
}
