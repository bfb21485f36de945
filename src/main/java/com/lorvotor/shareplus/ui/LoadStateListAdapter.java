/*
 * Adapter for a list of items plus one trailing status row while its LoadStateController is
 * active. The show and set methods change the state or the items and then refresh the list.
 * getView asks the subclass whether a row's view type is the status row: if so the controller
 * paints it, otherwise the item at that position is bound.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

import java.util.List;

public abstract class LoadStateListAdapter<T> extends BaseAdapter {

	private List<T> items;
	private LoadStateController state;

	private LayoutInflater inflater;

	public LoadStateListAdapter(List<T> items, ProcessingListener listener, boolean active, Context context) {
		this.state = new LoadStateController(listener);
		this.state.setProcessing(active);

		this.items = items;

		inflater = LayoutInflater.from(context);
	}

	public final List<T> getItems() {
		return items;
	}

	public final LoadStateController getState() {
		return state;
	}

	public final void showProcessing() {
		state.setProcessing(true);
		notifyDataSetChanged();
	}

	public final void showError(ErrorType exception) {
		state.setError(exception);
		notifyDataSetChanged();
	}
	
	public final void showErrorMessage(ErrorType exception) {
		state.setErrorMessage(exception);
		notifyDataSetChanged();
	}

	public final void setItems(List<T> items, boolean active) {
		this.items = items;
		this.state.setProcessing(active);
		notifyDataSetChanged();
	}

	public final void setItemsWithError(List<T> items, ErrorType exception) {
		this.items = items;
		this.showError(exception);
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		// Adds one row while active; for example, 10 items while processing give 11 rows, and
		// position 10 is the status row.
		return state.isActive() ? items.size() + 1 : items.size();
	}

	@Override
	public final boolean isEnabled(int position) {
		// In an error state every row, including the status row, is enabled; otherwise only item
		// positions are.
		return state.isError() ? true : position < items.size();
	}

	@Override
	public final Object getItem(int position) {
		// Returns the position itself, not the item.
		return position;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Returns null and prints the stack trace if the prototype can't be copied.
	 */
	protected final RowLayout cloneHolder(RowLayout prototype) {
		RowLayout holder = null;
		try {
			holder = prototype.duplicate();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return holder;
	}

	protected abstract boolean isStateRow(int rowType);

	protected abstract RowLayout createHolder(int position);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		if (convertView == null) {
			// The holder from createHolder becomes the view's tag, and recycled views reuse that
			// tag, so view types must keep status and item holders apart.
			RowLayout prototype = createHolder(position);

			int layoutId = prototype.getLayoutId();
			convertView = inflater.inflate(layoutId, parent, false);
			prototype.initView(convertView);
			convertView.setTag(prototype);
		}

		if (isStateRow(type)) {
			PagingCell holder = (PagingCell) convertView.getTag();
			getState().applyTo(holder);
		}

		else {
			RowItem<T> holder = (RowItem<T>) convertView.getTag();
			// Item rows must have positions below items.size().
			T item = getItems().get(position);
			holder.bind(item);
		}

		return convertView;
	}
}
