/*
 * Row that shows a single message taken from a string resource. Its layout id and copy methods let
 * it serve as a reusable row prototype.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class MoreResultsItem implements RowItem {

	private TextView messageView;

	public void setMessage(Integer messageId) {
		// messageView is set by initView, so initView must run before a message is set.
		Resources res = messageView.getContext().getResources();
		messageView.setText(res.getString(messageId));
	}

	@Override
	public void initView(View row) {
		this.messageView = (TextView) row.findViewById(R.id.message);
	}

	@Override
	public int getLayoutId() {
		return R.layout.search_view_more_results;
	}

	public MoreResultsItem copy() throws CloneNotSupportedException {
		// clone, duplicate and duplicateTyped all return this same field-for-field copy.
		return (MoreResultsItem) super.clone();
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

	@Override
	public void bind(Object arg0) {
		// The bound value must be an Integer string resource id.
		this.setMessage((Integer) arg0);
	}
}
