/*
 * Displays a section title string in a header row and can force that row to a fixed height taken
 * from a dimension resource.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class HeaderTitleCell implements RowItem<Object> {

	private TextView headerView;
	/**
	 * Set from the adapter's compact flag; false when the no-argument constructor is used.
	 */
	private boolean adjustHeight;
		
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
	
	public HeaderTitleCell(boolean adjustHeight){
		this.adjustHeight = adjustHeight;
	}
	
	public HeaderTitleCell(){
		
	}
	
	@Override
	public void initView(View cellView) {
		this.headerView = (TextView)cellView.findViewById(R.id.header_text);
		if(this.adjustHeight){
			RelativeLayout relativeLayout = (RelativeLayout)cellView.findViewById(R.id.item_detail_title_relativelayout);
		    Resources resources = this.headerView.getResources();
		    // getDimension returns pixels as a float, which is truncated here; the existing layout
		    // params object is changed in place rather than replaced.
		    int height = (int)resources.getDimension(R.dimen.item_properties_drawer_height);
		    relativeLayout.getLayoutParams().height = height;
		}
	}

	@Override
	public void bind(Object item) {
		// The row object must be a String, such as the properties title added by
		// DetailItemsBuilder.
		String title = (String)item;
		this.headerView.setText(title); 
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.item_detail_header_title;
	}
	
	/**
	 * Shallow Object.clone copy that shares the header view reference.
	 */
	public HeaderTitleCell copy() throws CloneNotSupportedException {
		return (HeaderTitleCell)super.clone();
	}

}
