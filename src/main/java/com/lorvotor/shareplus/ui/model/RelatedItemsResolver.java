/*
 * Reads an item's related-items column, a JSON array of list and item ids, when the resolver is
 * built. resolve later looks up each referenced item in an AsyncOperation and reports the items
 * found and a count of failed lookups. relatedItems stays null when the item has no content type,
 * no related-items column, or invalid JSON, and resolve needs it non-null, which hasRelatedItems
 * checks.
 */
package com.lorvotor.shareplus.ui.model;

import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.xmlparse.CrashlyticsHelper;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves related items of given SharePoint item
 */
public class RelatedItemsResolver {
	/**
	 * Null when no column was found or parsing failed. Empty when the column holds no data or no
	 * object rows.
	 */
	private List<RelatedItemRef> relatedItems;
	private SharePointItem item;
	private DataManager service;
	private ResolveTask  task;
	
	public interface OnResolvedListener {
		void onResolved(List<SharePointItem> resolvedItems, int errors);
	}
	
	public final boolean hasRelatedItems() {
		return relatedItems != null && relatedItems.size() > 0;
	}
	
	public RelatedItemsResolver(SharePointItem item, DataManager service) {
		this.item = item;
		this.service = service;
		ListFieldDef field = findListField(item);
		if (field != null) {
			// The stored value must be a String; a null value yields an empty list.
			String data = (String) item.getProperties().get(field.getInternalName());
			try {
				relatedItems = parseRelatedItems(data);
			} catch (JSONException e) {
				// A parse error is logged and leaves relatedItems null, so hasRelatedItems returns
				// false.
				Log.e("RelatedItemsResolver", e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Finds the related items column of the item's content type.
	 */
	private ListFieldDef findListField(SharePointItem item) {
		ContentType st = item.getContentType();		
		// Takes the first column flagged as related items; any later one is ignored.
		return (st == null) ? null : CollectionUtils.findFirst(st.getFields(), new Predicate<ListFieldDef>() {
			@Override
			public boolean matches(ListFieldDef field) {
				return field.isRelatedItems();
			}			
		});
	}
	
	/**
	 * Parses a JSON array of objects holding "ListId" and "ItemId".
	 */
	private List<RelatedItemRef> parseRelatedItems(String data) throws JSONException {
		List<RelatedItemRef> items = new ArrayList<RelatedItemRef>();
		if (data != null) {
			JSONArray array = new JSONArray(data);
			for (int i = 0, lenraw = array.length(); i < lenraw; i++) {
				Object row = array.get(i);
				// Non-object entries, such as bare numbers or strings, are skipped.
				if (row instanceof JSONObject) {
					RelatedItemRef ref = new RelatedItemRef();
					JSONObject obj = (JSONObject) row;
					// JSONObject.get throws when a key is absent, so one row lacking ListId or
					// ItemId aborts the whole parse.
					ref.listId = asString(obj.get("ListId"));
					ref.itemId = asString(obj.get("ItemId"));
					// save data
					items.add(ref);
				}
			}
		}
		return items;
	}
	
	private String asString(Object raw) {
		return (raw == null) ? null : raw.toString();
	}
	
	private String wrapGuid(String guid) {
		// Wraps a list id in braces for the path lookup, e.g. abc becomes {abc}.
		return "{" + guid + "}";
	}
	
	public final void resolve(OnResolvedListener listener) {
		// Each call replaces task, so cancel reaches only the latest one.
		task = new ResolveTask(relatedItems, listener); 
		task.execute();
	}
	
	public final void cancel() {
		if (task != null) {
			task.cancel();
		}
	}
	
	/**
	 * Calls the callback directly from runOperation with all results, and the operation itself
	 * returns null.
	 */
	private class ResolveTask extends AsyncOperation<Void, Void, Void> {
		private OnResolvedListener callback;
		private List<RelatedItemRef> related;

		public ResolveTask(List<RelatedItemRef> related, OnResolvedListener callback) {
			this.callback = callback;
			this.related = related;
		}
		
		@Override
		protected Void runOperation(SyncMode mode, Void... params) {
			// reload content
			List<SharePointItem> found = new ArrayList<SharePointItem>();
			SharePointItem ri;
			int errcount = 0;
			for (RelatedItemRef ref : related) {
				// Checked before each lookup. Once cancelled, the task returns without calling the
				// callback.
				if (mode.isCancelled()) {
					return null;
				}
				try {
					String lid = ref.listId;
					// With a list id, the item is found by path in the site library. Without one,
					// it is looked up by item id through the item's site.
					ri = (lid != null) ? service.findItemByPath(item.getSite().getSiteLibrary(), wrapGuid(lid), ref.itemId, mode)
							: service.findItem(item.getSite(), ref.itemId, mode);
					// found keeps the order of the references, minus the ones that failed.
					found.add(ri);
				} catch (DataManagerException e) {
					// not found - report and continue
					errcount++;
					// Each failure is counted, logged and sent to the crash logger with a
					// localized message, and the loop moves on to the next reference.
					Log.e("RelatedItemsResolver", e.getLocalizedMessage(), e);
					CrashlyticsHelper.getInstance().logException(
							new Exception(ResourceStrings.getString2(R.string.related_items_loading_error, new Object[] {e.getLocalizedMessage()}), e));
				}
			}
			
			// invoke callback
			callback.onResolved(found, errcount);
			
			// no results in Async tasks
			return null;
		}
		
	}
	
	private class RelatedItemRef {
		private String listId;
		private String itemId;
	}
	

}
