package com.lorvotor.shareplus.ui;

import android.content.Intent;

/**
 * Activity for adding a new item to a list.
 */
public class AddItemActivity extends AddEditItemActivity {

	/**
	 * Creates the item fragment from the extras of the launching intent.
	 */
	@Override
	protected final EditItemDetailFragment createFragment() {
		Intent intent = getIntent();
		String listName = (String) intent.getSerializableExtra("ListName");
		String folderPath = (String) intent.getSerializableExtra("FolderPath");
		String contentTypeId = (String) intent.getSerializableExtra("ContentTypeId");
		// Each extra is null when the intent lacks it. An extra of another type makes its cast
		// throw ClassCastException.
		Integer pendingUpdateID = (Integer) intent.getSerializableExtra("PendingUpdateID");
		String attributes = (String) intent.getSerializableExtra("InitialAttributes");
		return AddItemFragment.newInstance(listName, contentTypeId, folderPath, pendingUpdateID, attributes);
	}
}
