/*
 * Edit row for multi-line text fields, built on EditTextCell. It sets a multi-line text input
 * type, removes any input filters, returns the text as typed, and counts any difference from the
 * source as a change.
 */
package com.lorvotor.shareplus.ui.edit;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.lorvotor.shareplus.ui.model.FieldModel;

public class MultiLineTextCell extends EditTextCell {

	@Override
	protected void onViewCreated(View view) {}

	@Override
	protected final void onBind(FieldModel item) {
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // An empty filter array drops any length or other filter already set on the EditText.
        getEditText().setFilters(new InputFilter[] {});
	}

	@Override
	protected final String extractText(Editable input) {
		return input.toString();
	}

	@Override
	protected final boolean isChanged(String source, String current) {
		return !current.equals(source);
	}
}
