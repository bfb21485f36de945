/*
 * Edit row for number fields, built on EditTextCell. The shown text comes from the model's
 * formatValue, and it is redone each time focus changes. isChanged compares parsed numbers rather
 * than strings, so "5" and "5.0" count as the same value.
 */
package com.lorvotor.shareplus.ui.edit;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;

import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.model.NumberFieldModel;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberCell extends EditTextCell {

	@Override
	public final void onViewCreated(View view) {}

	private void refreshText() {
        final NumberFieldModel item = (NumberFieldModel) getItem();
				
		// The focus flag lets the model format differently while editing. A null result leaves the
		// text as it is.
		String result = item.formatValue((String) item.getValue(), getEditText().hasFocus());
		
		if (result != null) {
			getEditText().setText(result);
			// The cursor moves to the end after each refresh.
			getEditText().setSelection(result.length());
		}
	}
	

	/**
	 * The text is parsed as a US number, with the locale's decimal separator read as a dot, since
	 * the text shown while editing uses it and a typed separator is a dot. Percentage values are
	 * divided by 100, so "50" becomes "0.5", and plain "5" becomes "5.0". Text that cannot be
	 * parsed is returned unchanged.
	 */
	protected final String openSource(String input) {

		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);  
        try {
			Number n = format.parse(input.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.'));
			
			double value = n.doubleValue();
			String displayed;  
			if (getItem().getField().isPercentage()) {
				
				displayed = String.valueOf(value / 100);
			} else {
				displayed = String.valueOf(value);
			}
			input = displayed;
		} catch (ParseException e) {
			// Ignore errors
		}
		    
        
		return input;
	}
	
	@Override
	protected final String extractText(Editable input) {
		return openSource(input.toString());
	}

	@Override
	protected final void onBind(FieldModel item) {
		refreshText();
		// Allows signed and decimal digits only.
		getEditText().setKeyListener(DigitsKeyListener.getInstance(true, true));
		// setRawInputType sets the keyboard type without replacing the key listener set just
		// above.
		getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);

		getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				refreshText();
			}
		});
	}

	@Override
	protected final boolean isChanged(String source, String current) {
		boolean result = true;
		// With no source value, any non-empty text counts as a change.
		if (source == null) {
			return !TextUtils.isEmpty(current);
		}
		
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		try {
			// source is parsed without separator replacement, so it is expected in US form.
			Number sourceNumber = format.parse(source);
			Number currentNumber = format.parse(current.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.'));
			
			Double sourceD = sourceNumber.doubleValue();
			Double currentD = currentNumber.doubleValue();
			if (getItem().getField().isPercentage()) {
				// Only the typed value is scaled. Typing 50 for a percentage gives 0.5, which
				// matches a source of 0.5, so no change is reported.
				currentD =  currentD / 100;
			}
			result = Double.compare(currentD, sourceD) != 0;
		} catch (ParseException e) {
			// Ignore errors
			result = !source.equals(openSource(current));
		}
		
	
		return result;
	}
}
