package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.ItemEventListener;
import com.lorvotor.shareplus.ui.nintex.NintexAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the editable field models of a content type. User edits are collected in params, keyed by field
 * description.
 */
public abstract class ItemListModel implements ItemEventListener {
	protected Resources resources;
	protected SharePointItem context;
	protected int pendingUpdateId;
	protected ItemListListener listener;
	protected Map<String, Object> params;
	protected ArrayList<FieldModel> items;
	protected boolean loaded = false;
	
	/**
	 * Gets the content type whose fields are edited
	 * @return content type object
	 */
	protected abstract ContentType getContentType();
	
	/**
	 * Checks whether list field is acceptable by current implementation
	 */
	protected abstract boolean isAccepted(ListFieldDef field);
	
	/**
	 * Determines whether field model must be created using default factory
	 * @param field field to check
	 * @return true to use default model builder
	 */
	protected abstract boolean usesSpecialBuilder(ListFieldDef field);
	
	
	/**
	 * @return field names collection
	 */
	protected abstract ArrayList<String> getFieldNames();
	
	/**
	 * Reports field names to the listener when there are any.
	 * @return true if there are no field names
	 */
	protected final boolean reportEmpty() {
		ArrayList<String> items = getFieldNames();
		boolean empty = items.size() == 0;
		if (!empty) {
			listener.onNamesLoaded(items);
		}		
		// Returns true when the list is empty. In that case the listener is not called.
		return empty;
	}
	
	/**
	 * List is shown offline
	 */
	public final boolean isLocalOnly() {
		// True when there is no item context but a positive pending update id.
		return context == null && pendingUpdateId > 0;
	}
	
	/**
	 * Allows to check list by content type
	 * @return true for Nintex content type 
	 */
	public final boolean isNintexList() {
		ContentType st = getContentType();
		return NintexAccess.canUse(st);
	}
	
	public abstract void onStart();
	
	public abstract void onLoaded();
	
	public final boolean isModified() {
		// Becomes true on the first onItemChanged, so this reports a user edit, not a finished
		// load.
		return loaded;
	}
	
	protected ItemListModel(ItemListListener listener) {
		this.listener = listener;
		this.params = new HashMap<String, Object>();
	}
	
	public final void setResources(Resources r) {
		resources = r;
	}
	
	/**
	 * Updates the field list. Should be called before getItems().
	 */
	public final void refreshItems() {
		items = buildItems();
	}	
	
	/**
	 * Removes the pending update when the service locator no longer keeps it, then calls onLoaded().
	 */
	public final void endSession() {
		// Only positive ids are checked, and the update is removed only when the locator reports it
		// as not stored.
		if (pendingUpdateId > 0 && !ServiceLocator.getSyncService().isItemPending(pendingUpdateId)) {
			ServiceLocator.getSyncService().deleteItem(pendingUpdateId);
		}
		onLoaded();
	}
	
	/**
	 * Determines whether field is visible in generic domain.
	 * @param field
	 * @return true if field content can be modified by user
	 */
	protected final boolean isVisibleField(ListFieldDef field) {
		return isAccepted(field) && field.isUserEditable();
	}
	
	/**
	 * Builds model collection for the current content type
	 * @return model collection
	 */
	private ArrayList<FieldModel> buildItems() {
		ArrayList<FieldModel> models = new ArrayList<FieldModel>();
		ContentType st = getContentType();
		if (st != null) {
			FieldModel model;
			List<ListFieldDef> fields = st.getFields();
			if (fields != null) {
				for (ListFieldDef field : fields) {
					if (isVisibleField(field)) {
						if (usesSpecialBuilder(field)) {
							model = FieldModelFactory.getInstance().createDefaultModel(field, context, resources);
						} else {
							model = FieldModelFactory.getInstance().createModel(field, context, resources);
						}
						// A stored edit replaces the model value, so rebuilding the models keeps
						// unsaved user input.
						if (params.containsKey(model.getDescription())) {
							model.setValue(params.get(model.getDescription()));
						}
						models.add(model);
					}
				}
			}
		}
		return models;
	}
	
	/**
	 * Returns set of item fields
	 * @return field collection
	 */
	public final ArrayList<FieldModel> getItems() {
		// Null until refreshItems has been called.
		return items;
	}

	/**
	 * Handles item updates.
	 */
	@Override
	public final void onItemChanged(String key, Object value) {
		loaded = true;
		params.put(key, value);		
		// update filename alias
		if ("FileLeafRef".equalsIgnoreCase(key)) {
			if (context == null || context.isDocumentType()) {
				params.put("LinkFilename", value);
			}
		}
	}
	
	public interface ItemListListener {		
		void onFatalError(DataManagerException exception);
		
		void onError(DataManagerException exception);
		
		void onEmpty();
		
		void onRefreshStart();
		
		void onRefreshEnd();		
		
		/**
		 * Notifies about content type resolved
		 * @param names fields collection
		 */
		void onNamesLoaded(ArrayList<String> names);
	}

}
