/*
 * Base for editable text cells: initView inflates the chosen layout into the cell stub and builds
 * one text watcher, and bind attaches that watcher to a new field after loading its value. The
 * watcher reports user edits to the object createLoader returns, using getCurrentValue as the key,
 * which bindItem sets from the field description. Subclasses supply text extraction, change
 * detection and setup hooks. setLayoutRes must run before initView, and initView before bind,
 * because bind uses the edit text and watcher that initView creates.
 */
package com.lorvotor.shareplus.ui.edit;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.model.IndexedFieldModel;

public abstract class EditTextCell extends BaseCell {
	private EditText editText;
	private TextWatcher textWatcher;
	/**
	 * Default layout inflated into the stub unless a subclass calls setLayoutRes before initView.
	 */
	private int layoutRes = R.layout.edit_item_plaintext;
	private IndexedFieldModel item;
	
	protected abstract String extractText(Editable editable);
	
	protected abstract void onViewCreated(View cellView);
	
	protected abstract void onBind(FieldModel model);
	
	protected abstract boolean isChanged(String oldValue, String newValue);
	
	private void bindItem(FieldModel model) {
		bindCommon(model);
		setCurrentValue(item.getDescription());
	}
	
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.BaseCell#initView(android.view.View)
	 */
	@Override
	public final void initView(final View cellView) {
		bindViews(cellView);
		
		ViewStub stub = (ViewStub) cellView.findViewById(R.id.cell_stub);
        stub.setLayoutResource(layoutRes);
        stub.inflate();
        
        // Cell content
        setEditText((EditText) cellView.findViewById(R.id.edit_simple_text));
        textWatcher = new TextWatcher() {    			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				// Only edits made while the field has focus are reported, so text set by code
				// without focus is ignored.
				if (editText.hasFocus()) {					
					String str = text.toString();
					// prev is the value the field was bound with. The watcher never writes back to
					// it, so every edit is compared against the bound value, not the last reported
					// one.
					String prev = (String) item.getValue();
					// user accidentally clears field
					if (org.apache.commons.lang3.StringUtils.isEmpty(str)) {
						// we don't need to clear empty field
						if (!org.apache.commons.lang3.StringUtils.isEmpty(prev)) {
							// When the new text is empty, "" is sent instead of the
							// extractText result, and only when the stored value is not empty.
							createLoader().onItemChanged(getCurrentValue(), "");
						}
					} else {
						// do we need to save changes
						if (isChanged(prev, str)) {
							createLoader().onItemChanged(getCurrentValue(), extractText(text));
						}
					}
				}
			}
		};
		
		// do custom work
		onViewCreated(cellView);
	}
	
	private void detachListeners() {
		if (textWatcher != null) {
			editText.removeTextChangedListener(textWatcher);
		}
		
		editText.setOnFocusChangeListener(null);
	}
	
	/* (non-Javadoc)
	 * @see com.lorvotor.shareplus.ui.edit.BaseCell#bind(java.lang.Object)
	 */
	@Override
	public final void bind(final FieldModel field) {
		// Removes the watcher first so the setText calls below are not reported as user edits.
		detachListeners();
		
		// retrieve single item
		item = (IndexedFieldModel) field;
		String value = (String) item.getValue();
		bindItem(item);
		
		if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
			editText.setText(value);
			// Places the cursor after the last character, e.g. at 5 for "hello".
			editText.setSelection(value.length());
		} else {
			editText.setText("");
		}
		
		// Hides the fullscreen extract editor and shows a Next action on the keyboard.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		// Attached only after the text is set, so loading a value fires no change.
		editText.addTextChangedListener(textWatcher);
		// Runs last so subclasses can override the input type or filters after the base setup.
		onBind(field);
	}

	public final EditText getEditText() {
		return editText;
	}
	
	public final void setEditText(EditText editText) {
		this.editText = editText;
	}

	/**
	 * @param layoutRes the layoutRes to set
	 */
	protected final void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	public final FieldModel getItem() {
		return item;
	}
}
