/*
 * CursorAdapter that inflates each row through a fresh ItemHolder and rebinds recycled rows
 * through the holder kept in the view tag. It starts without a cursor; cursors arrive later
 * through swapCursor.
 */
package com.lorvotor.fileprovider.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.lorvotor.license.LicenseChecker;

public final class ItemsAdapter extends CursorAdapter {

	private final LayoutInflater inflater;
	private final ItemHolder.OnOverflowClickListener listener;

	public ItemsAdapter(Context context, ItemHolder.OnOverflowClickListener listener) {
		// A null cursor and flags of 0, so the adapter shows nothing until a cursor is swapped in.
		super(context, null, 0);
		inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new ItemHolder(listener).createView(inflater, parent, cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ItemHolder holder = (ItemHolder) view.getTag();
		holder.bind(cursor);
	}

	/**
	 * Limits the number of items shown in the free version.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		int maxItems = 10;
		LicenseChecker checker = LicenseChecker.getInstance();
		// For example, with 25 rows a free license gets 10 and a paid one gets 25; with 7 rows
		// both get 7.
		if (checker.isFree() && count > maxItems) {
			return maxItems;
		}
		return count;
	}
}
