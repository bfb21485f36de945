/*
 * Displays one property as a title and a value, inflating a plain-text value layout into a
 * ViewStub. initView applies indented spacing and a smaller text style in compact mode. For
 * compact rows, bind collapses blank lines and caps the height.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.EllipsizingTextView;
import com.lorvotor.shareplus.ui.model.PropertyModel;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class PropertyCell implements RowItem<Object> {

	private TextView titleView;
	private EllipsizingTextView valueView;
	private boolean indented;
	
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
	
	public PropertyCell(boolean indented){
		this.indented = indented;
	}
	
	@Override
	public void initView(View cellView) {
		this.titleView = (TextView)cellView.findViewById(R.id.item_detail_property);	
		ViewStub stub = (ViewStub)cellView.findViewById(R.id.cell_stub);
		Resources resources = this.titleView.getContext().getResources();
		if(indented){
			// Margins set on the stub's params carry over to the inflated view, which takes the
			// stub's layout params, so they must be set before inflate.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) stub.getLayoutParams();
			params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.spacing_medium));
		}
			
		stub.setLayoutResource(R.layout.item_detail_property_plaintext);
		// A ViewStub can inflate only once and is then removed from the hierarchy, so initView
		// cannot run twice on the same view.
		stub.inflate();
		this.valueView = (EllipsizingTextView)cellView.findViewById(R.id.item_detail_property_value);
		if(indented){
			this.valueView.setTextAppearance(this.valueView.getContext(), R.style.SmallFieldValue);  
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.titleView.getLayoutParams();
			params.setMargins(0, resources.getDimensionPixelSize(R.dimen.top_margin_detail_property_drawer_line), 0, 0);
		}
	}
	
	@Override
	public void bind(Object item) {
		PropertyModel property = (PropertyModel)item;
		String value = property.getValue();
		if(property.isCompact()){
			// Collapse runs of line breaks into a single one
			value = value.replaceAll("(\\r\\n|\\n)(\\r\\n|\\n)+", "\n");
			// Collapsing happens before the four-line cap; for example a\n\n\r\nb becomes a\nb and
			// uses two of the four lines.
			valueView.setMaxLines(4);
		}
		this.titleView.setText(property.getTitle());
		this.valueView.setText(value);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.item_detail_properties;
	}
	
	public PropertyCell copy() throws CloneNotSupportedException {
		return (PropertyCell)super.clone();
	}

}
