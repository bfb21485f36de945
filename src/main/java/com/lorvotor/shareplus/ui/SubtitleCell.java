/*
 * Shows a ValueHolder's text as a subtitle row, such as the related-items section title, and can
 * hide its separator line.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.ValueHolder;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class SubtitleCell implements RowItem<Object> {
	
	private TextView subtitleView;
	/**
	 * Receives the adapter's compact flag; it is applied once in initView, so changing it later
	 * has no effect on a view that is already set up.
	 */
	private boolean hideSeparator;
		
	@Override
	public RowLayout duplicate() throws CloneNotSupportedException {
		return copy();
	}
	
	@Override
	public RowItem duplicateTyped() throws CloneNotSupportedException {
		return copy();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	public SubtitleCell(boolean hideSeparator){
		this.hideSeparator = hideSeparator;
	}
	
	@Override
	public void initView(View cellView) {
		this.subtitleView = (TextView)cellView.findViewById(R.id.item_properties_subtitle);
		if(this.hideSeparator)
			cellView.findViewById(R.id.item_properties_subtitle_separator).setVisibility(View.GONE);
	}

	@Override
	public void bind(Object item) {
		ValueHolder valueHolder = (ValueHolder)item;
		this.subtitleView.setText(valueHolder.getValue());
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.item_detail_subtitle;
	}
	
	/**
	 * Shallow Object.clone copy that keeps the subtitle view reference and the separator flag.
	 */
	public SubtitleCell copy() throws CloneNotSupportedException {
		return (SubtitleCell)super.clone();
	}

}
