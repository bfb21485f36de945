/*
 * ListView that can show a separate initial view until its adapter first reports a change, after
 * which the regular empty view takes its place.
 */
package com.lorvotor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class CustomListView extends ListView {
	private View emptyView;
	private View initialView;

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setEmptyView(View emptyView) {
		// While an initial view is set, the empty view is only stored, so the initial view keeps
		// the empty-view slot until the data changes.
		if (initialView == null) {
			super.setEmptyView(emptyView);
		}
		this.emptyView = emptyView;
	}
	
	public void setInitialView(View initialView) {
		super.setEmptyView(initialView);
		this.initialView = initialView;
	}

	/**
	 * Runs on every adapter change: it hides the initial view and installs the stored empty view,
	 * if any, which then shows whenever the adapter is empty.
	 */
	private void refreshEmptyView() {
		if (initialView != null) {
			initialView.setVisibility(View.GONE);
		}
		
		if (emptyView != null) {
			super.setEmptyView(emptyView);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					refreshEmptyView();
				}
			});
		}
	}
}
