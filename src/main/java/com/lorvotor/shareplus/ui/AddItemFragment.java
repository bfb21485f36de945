/*
 * Builds the add-item screen on the shared edit-item fragment. newInstance packs the list name,
 * content type id, folder path, pending update id and initial attributes into the fragment
 * arguments, storing a null id as -1 and null attributes as an empty string. readArguments
 * restores these values from saved state or from the arguments, and onSaveInstanceState writes
 * them back under the same keys. setupViews then passes them to the ListItemEditModel created in
 * the constructor.
 */
package com.lorvotor.shareplus.ui;

import android.os.Bundle;

import com.lorvotor.shareplus.ui.model.ListItemEditModel;

public class AddItemFragment extends EditItemDetailFragment {
	private String listName;
	private String contentTypeId;
	private String folderPath;
	/**
	 * Read back with getInt, so after readArguments it is never null; -1 means no pending update
	 * was given.
	 */
	private Integer pendingUpdateId;
	private String initialAttributes;
	
	public AddItemFragment() {
		model = new ListItemEditModel(this);
	}

	/**
	 * The cast holds because the constructor assigns a ListItemEditModel to model.
	 */
	private ListItemEditModel finishEditing() {
		return (ListItemEditModel)model;
	}
	
	public static AddItemFragment newInstance(String listName, String contentTypeId, String folderPath, Integer pendingUpdateId, String initialAttributes) {
		AddItemFragment fragment = new AddItemFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString("ListName", listName);
		arguments.putString("ContentTypeId", contentTypeId);
		arguments.putString("FolderPath", folderPath);
		arguments.putInt("PendingUpdateID", pendingUpdateId != null? pendingUpdateId : -1);
		arguments.putString("InitialAttributes", initialAttributes != null ? initialAttributes : "");
		
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	protected final void readArguments(Bundle savedInstanceState) {
		// Saved state wins over the arguments, so values survive recreation and the arguments are
		// only read on first creation.
		if (savedInstanceState != null) {
			listName = savedInstanceState.getString("ListName");
			contentTypeId = savedInstanceState.getString("ContentTypeId");
			folderPath = savedInstanceState.getString("FolderPath");
			pendingUpdateId = savedInstanceState.getInt("PendingUpdateID");
			initialAttributes = savedInstanceState.getString("InitialAttributes");
		} else {
			listName = getArguments().getString("ListName");
			contentTypeId = getArguments().getString("ContentTypeId");
			folderPath = getArguments().getString("FolderPath");
			pendingUpdateId = getArguments().getInt("PendingUpdateID");
			initialAttributes = getArguments().getString("InitialAttributes");
		}						
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("ListName", listName);
		outState.putString("ContentTypeId", contentTypeId);
		outState.putString("FolderPath", folderPath);
		outState.putInt("PendingUpdateID", pendingUpdateId);
		outState.putString("InitialAttributes", initialAttributes);
	}
	
	@Override
	protected final void setupViews() {
		finishEditing().startEdit(listName, contentTypeId, folderPath, pendingUpdateId, initialAttributes);
	}

	@Override
	protected final boolean hasPendingEdits() {
		return true;
	} 
}
