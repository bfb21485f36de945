/*
 * Renders the checked-out header row from a FieldInfo that packs the version value in name, the
 * checkout user in title, and their labels in typeName and defaultValue. initView must run before
 * bind, which shows or hides each half depending on whether its value is empty.
 */
package com.lorvotor.shareplus.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.FieldInfo;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class DetailHeaderCell implements RowItem<Object> {
	
	private TextView checkedOutValueView;
	private TextView valueView;
	private TextView versionView;
	private TextView checkedOutView;
	private LinearLayout versionContainer;
	private LinearLayout checkedOutContainer;
	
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
		this.valueView = (TextView)cellView.findViewById(R.id.item_detail_version_value);
		this.checkedOutValueView =  (TextView)cellView.findViewById(R.id.item_detail_checkedout_value);
		this.versionView = (TextView)cellView.findViewById(R.id.item_detail_version);
		this.checkedOutView = (TextView)cellView.findViewById(R.id.item_detail_checkedout);
		this.versionContainer = (LinearLayout)cellView.findViewById(R.id.item_detail_header_version_container);
		this.checkedOutContainer = (LinearLayout)cellView.findViewById(R.id.item_detail_header_checkedout_container);
	}
	
	@Override
	public void bind(Object item) {
		// The header row must be a FieldInfo, as built by DetailItemsBuilder.addCheckedOutRow.
		FieldInfo field = (FieldInfo)item;
		this.valueView.setText(field.getName());
		this.checkedOutValueView.setText(field.getTitle());
		// The version label and container appear only when a version value exists; a checkout on a
		// list without versioning leaves the name unset, which hides this half.
		if(!TextUtils.isEmpty(field.getName())){
			this.versionView.setText(field.getTypeName());
			this.versionContainer.setVisibility(View.VISIBLE);
		}
		else{
			this.versionContainer.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(field.getTitle())){
			this.checkedOutView.setText(field.getDefaultValue());
			this.checkedOutContainer.setVisibility(View.VISIBLE);
		}
		else{
			this.checkedOutContainer.setVisibility(View.GONE);
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.item_detail_header;
	}
	
	/**
	 * Shallow copy through Object.clone, so the copy shares the view references held at copy time;
	 * duplicate, duplicateTyped and clone all return this.
	 */
	public DetailHeaderCell copy() throws CloneNotSupportedException {
		return (DetailHeaderCell)super.clone();
	}

}
