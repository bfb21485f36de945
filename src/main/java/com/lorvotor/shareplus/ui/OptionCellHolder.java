/*
 * Holder for one option row in the options picker, showing a single description string.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class OptionCellHolder implements RowItem {

	private TextView descriptionView;

	@Override
	public void bind(Object item) {
		// The bound item must be a String; any other type fails the cast.
		setDescription((String) item);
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
		descriptionView = (TextView) view.findViewById(R.id.option_description);
	}

	@Override
	public final int getLayoutId() {
		return R.layout.options_picker_cell;
	}
	
	public final void setDescription(String text) {
		// initView must run first, or descriptionView is still null.
		descriptionView.setText(text);
	}
	
	public final OptionCellHolder copy() throws CloneNotSupportedException {
		// A copy shares descriptionView with the original until initView is called on it.
		return (OptionCellHolder) super.clone();
	}

}
