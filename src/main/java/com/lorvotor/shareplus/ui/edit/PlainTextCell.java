/*
 * Single-line plain-text cell: the raw text is saved, an edit counts as a change when the strings
 * differ, and the field's index sets the maximum length.
 */
package com.lorvotor.shareplus.ui.edit;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.model.IndexedFieldModel;

public class PlainTextCell extends EditTextCell {
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.EditTextCell#extractText(android.text.Editable)
	 */
	@Override
	protected final String extractText(Editable editable) {
		return editable.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.EditTextCell#onBind(com.lorvotor.shareplus.ui.model.FieldModel)
	 */
	@Override
	protected final void onBind(FieldModel model) {
		IndexedFieldModel indexed = (IndexedFieldModel) model;
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		// The model's index is the length cap. With an index of 50, the filter rejects input past
		// 50 characters.
		getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(indexed.getIndex())});
	}
	
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.EditTextCell#isChanged(java.lang.String, java.lang.String)
	 */
	@Override
	protected final boolean isChanged(String oldValue, String newValue) {
		// A null old value never equals the new one, so the first entry into an unset field counts
		// as a change.
		return !newValue.equals(oldValue);
	}
	
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.EditTextCell#onViewCreated(android.view.View)
	 */
	@Override
	protected void onViewCreated(View cellView) {
		// do nothing
	}
}
