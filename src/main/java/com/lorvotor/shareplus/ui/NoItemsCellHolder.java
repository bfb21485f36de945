/*
 * Holder for a row that shows a single message, bound to a string resource id.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class NoItemsCellHolder implements RowItem {

    private TextView textView;

	@Override
	public void bind(Object item) {
		// The bound item must be an Integer resource id; any other type fails the cast.
		setMessage((Integer) item);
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
	public final void initView(View view) {
        textView = (TextView) view.findViewById(R.id.no_item_message);
    }

	/**
	 * initView must run first, since this reads resources through textView's context.
	 */
	public final void setMessage(Integer stringRes) {
		Resources res = textView.getContext().getResources();
    	textView.setText(res.getString(stringRes));
    }

	@Override
	public final int getLayoutId() {
		return R.layout.no_items_cell;
	}
	
	public final NoItemsCellHolder copy() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so a copy shares textView with the original until
		// initView runs on it.
		return (NoItemsCellHolder) super.clone();
	}

}
