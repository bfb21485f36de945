package com.lorvotor.shareplus.ui.edit;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.model.FileNameFieldModel;

/**
 * Edit row for file name fields. The text from getBaseName is editable, and the text from
 * getExtension is shown read-only beside it.
 */
public class FileTextCell extends EditTextCell {

	private TextView extensionView;
	private FileNameFieldModel fileItem;

	public FileTextCell() {
		setLayoutRes(R.layout.edit_item_file);
	}

	@Override
	public final String extractText(Editable input) {
		fileItem.setBaseName(input.toString());
		String extension = fileItem.getExtension();
		return extension == null ?  input.toString() : input.toString() + extension; 
	}

	@Override
	public final void onViewCreated(View view) {
		extensionView = (TextView) view.findViewById(R.id.extension_text);
	}

	@Override
	public final void onBind(FieldModel item) {
		fileItem = (FileNameFieldModel) item;
		
		String text = fileItem.getExtension();
		String baseName = fileItem.getBaseName();
		if (!TextUtils.isEmpty(text)) {
			extensionView.setVisibility(View.VISIBLE);
			extensionView.setText(text);
		} else {
			extensionView.setVisibility(View.GONE);
		}
		
		getEditText().setText(baseName);
		
		// getBaseName must be non-null here. The cursor goes to the end of the text.
		getEditText().setSelection(baseName.length());
	}

	@Override
	protected final boolean isChanged(String source, String current) {
		// The comparison is against the model's getBaseName, and source is ignored.
		return !current.equals(fileItem.getBaseName());
	}

}
