/*
 * Read-only cell for fields that have no editor. initView inflates a text view into the stub, and
 * bind shows the field's value as plain text and sets the description as the current value.
 */
package com.lorvotor.shareplus.ui.edit;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.model.UnsupportedFieldModel;

public class UnsupportedPropertyCell extends BaseCell {
	private TextView textView;
	
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.BaseCell#bind(java.lang.Object)
	 */
	@Override
	public void bind(FieldModel object) {
		bindProperty((FieldModel) object);
	}
	
	public final void bindProperty(FieldModel model) {
		// Any model that is not an UnsupportedFieldModel throws ClassCastException, and the value
		// must be a String or null.
		UnsupportedFieldModel wrapper = (UnsupportedFieldModel) model;
		String value = (String) wrapper.getValue();
		
		bindCommon(model);
		setCurrentValue(wrapper.getDescription());
		// textView is only assigned in initView, so bind must not run before initView.
		textView.setText(value);
	}
	
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.BaseCell#initView(android.view.View)
	 */
	@Override
	public final void initView(View cellView) {
		setTitleView((TextView) cellView.findViewById(R.id.item_detail_property));
		setRequiredView((TextView) cellView.findViewById(R.id.item_detail_required_text));
		
		ViewStub stub = (ViewStub) cellView.findViewById(R.id.cell_stub);
        stub.setLayoutResource(R.layout.edit_item_unsupported);
        stub.inflate();
        
        // Cell content
        textView = (TextView) cellView.findViewById(R.id.text_view_unsupported);
	}
}
