/*
 * Shows a fixed progress layout for the related-items placeholder row. It has no views to look up
 * and no data to bind, so initView and bind do nothing and copies are shallow clones.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class ProgressCell implements RowItem<Object> {
	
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
	
	@Override
	public void initView(View cellView) {
		
	}
	
	@Override
	public void bind(Object obj) {
		
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.item_detail_progress;
	}
	
	public ProgressCell copy() throws CloneNotSupportedException {
		return (ProgressCell)super.clone();
	}

}
