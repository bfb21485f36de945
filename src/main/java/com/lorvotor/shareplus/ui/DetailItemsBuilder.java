/*
 * Assembles the rows of an item's detail screen: an optional checked-out row, a section title
 * string, one PropertyModel per displayable field with a non-empty formatted value, and a
 * StringTriple with created, modified and size text. loadItems or loadWithoutCheckout must run
 * before getItems, which copies that list and appends the related-items section. Related items
 * arrive asynchronously from RelatedItemsResolver. Until its callback fires, the section holds a
 * progress placeholder; afterwards the LoadListener is told, so the caller can fetch the rows
 * again.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lorvotor.license.LicenseGate;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpListTemplate;
import com.lorvotor.shareplus.ui.model.FieldInfo;
import com.lorvotor.shareplus.ui.model.ItemHolder;
import com.lorvotor.shareplus.ui.model.ModelConstants;
import com.lorvotor.shareplus.ui.model.ModelPlaceholder;
import com.lorvotor.shareplus.ui.model.PropertyModel;
import com.lorvotor.shareplus.ui.model.RelatedItemsResolver;
import com.lorvotor.shareplus.ui.model.StringTriple;
import com.lorvotor.shareplus.ui.model.ValueHolder;
import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.DateHelper;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.Utilities;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DetailItemsBuilder {
	
	public static interface LoadListener {
		void onLoaded();
	}
	
	// Fields left out of the properties list for each list template
	private static final Map<SpListTemplate, String[]> hiddenFieldsByTemplate;
	
	static {
		// Templates without an entry map to null, and ArrayUtils.contains returns false for a null
		// array, so no field is hidden for them.
		Map<SpListTemplate, String[]> hiddenFields = new HashMap<SpListTemplate, String[]>();
		hiddenFields.put(SpListTemplate.SPListTemplateWikiPageLibrary, new String[]{"WikiField"});
		hiddenFields.put(SpListTemplate.SPListTemplateMeetingObjectives, new String[]{"ItemChildCount"});
		hiddenFields.put(SpListTemplate.SPListTemplateMeetingAttendees, new String[]{ "AssignedTo",  "ItemChildCount", "EditUser", "MyEditor"});
		hiddenFields.put(SpListTemplate.SPListTemplateSurvey, new String[]{"ItemChildCount", "DisplayResponse", "DisplayResponseNoMenu", "FolderChildCount", "Completed"});
		hiddenFields.put(SpListTemplate.SPListTemplateDiscussionBoard, new String[]{"FolderChildCount"});
		hiddenFieldsByTemplate = Collections.unmodifiableMap(hiddenFields);
	}
	
	private ArrayList<Object> items;
	private List<ItemHolder> relatedItems;
	private boolean showMetadata = true;
	private boolean compactMode = false;
	private boolean hasCheckedOutItem;
	private SharePointItem item;
	private Resources resources;
	private LoadListener listener;
	/**
	 * True only for enterprise licenses on Nintex workflow task content types; it enables hiding
	 * outcome choices and rewriting status values.
	 */
	private boolean canUseLicensedOptions;
	private boolean hasMultilineProperty;
	/**
	 * Set when the resolver reports more related items than it loaded, which adds a trailing
	 * ModelConstants row.
	 */
	private boolean hasMoreRelated;
	private RelatedItemsResolver relatedItemsLoader;

	public DetailItemsBuilder(SharePointItem item, Resources resources, boolean showMetadata, boolean compact, LoadListener listener){
		this(item, resources, listener);
		this.showMetadata = showMetadata;
		this.compactMode = compact;
	}
	
	public DetailItemsBuilder(SharePointItem item, Resources resources, LoadListener listener) {
		this.item = item;
		this.resources = resources;
		this.listener = listener;
		this.canUseLicensedOptions = LicenseGate.isEnterprise() && this.item.getContentType().isNintexWorkflowTask();
		this.relatedItemsLoader = new RelatedItemsResolver(item, ServiceLocator.getSyncService());
	}

	public void loadItems() {
		this.items = new ArrayList<Object>();
		// The checked-out row, when present, is added first so the adapter can place its header at
		// position 0.
		this.hasCheckedOutItem = addCheckedOutRow(this.items);
		this.addProperties(this.items);
		this.addCreatedModified(this.items);
	}
	
	/**
	 * Same as loadItems, but without the checked-out row and the created/modified metadata row.
	 */
	public void loadWithoutCheckout() {
		this.items = new ArrayList<Object>();
		this.hasCheckedOutItem = false;
		this.addProperties(this.items);
	}
	
	public void loadRelatedItems(){
		this.loadRelated();
	}
	
	public void cancelRelatedLoad(){
		if(this.relatedItemsLoader != null)
			this.relatedItemsLoader.cancel();;
	}
	
	private boolean addCheckedOutRow(List<Object> items) {
		boolean hasCheckedOut = false;
		// Operator precedence makes this (versioning on and version set) or (checkout user set).
		if (this.item.getSite().isEnableVersioning() && !TextUtils.isEmpty(this.item.getVersion()) || !TextUtils.isEmpty(this.item.getCheckoutUser())) {
			FieldInfo info = new FieldInfo();
			// Name stays unset without versioning, which hides the version half of the header.
			if(this.item.getSite().isEnableVersioning())
				info.setName(this.item.getVersion());
			info.setTitle(this.item.getCheckoutUser());
			info.setDefaultValue(resources.getString(R.string.checked_out));
			info.setTypeName(resources.getString(R.string.version));
			items.add(info);
			hasCheckedOut = true;
		}
		
		return hasCheckedOut;
	}

	private boolean isVisibleProperty(ListFieldDef field){
		// Outcome choice fields are dropped only when licensed options apply. The template lookup
		// matches on getName, while values are read by internal name.
		return (!canUseLicensedOptions || !field.isOutcomeChoice() )&& !field.isSystemField() && !TextUtils.isEmpty(field.getDisplayName()) && 
				!ArrayUtils.contains(hiddenFieldsByTemplate.get(this.item.getSite().getListTemplate()), field.getName()); 
	}
	
	private void addProperties(List<Object> items) {
		// The section title is added even when the content type or its field list is null, which
		// gives a title with no properties beneath it.
		items.add(this.resources.getString(R.string.properties));
		ContentType contentType = this.item.getContentType();
		if (contentType != null) {
			List<ListFieldDef> fields = contentType.getFields();
			if(fields != null){
				for (ListFieldDef field : fields) {
					if (this.isDisplayable(field)) {
						String value = this.item.getProperties().get(field.getInternalName());
						value = Utilities.formatFieldValue(value, field, this.item, true, false, this.resources, true);
						// Fields whose formatted value is empty produce no row.
						if (!TextUtils.isEmpty(value)) {
							PropertyModel p = this.createPropertyRow(fields, field, value);
							items.add(p);
						}
					}
				}
					
			}
		}
	}

	private void loadRelated(){
		if(this.relatedItemsLoader.hasRelatedItems()){
			this.relatedItemsLoader.resolve(new RelatedItemsResolver.OnResolvedListener() {
				@Override
				public void onResolved(List<SharePointItem> loadedItems,
						int extra) {
					// The callback replaces the whole related list rather than appending to it, so
					// a repeated resolve does not duplicate rows.
					hasMoreRelated = extra > 0;
					relatedItems = new ArrayList<ItemHolder>();
					for(SharePointItem loadedItem : loadedItems){				
						ItemHolder holder = new ItemHolder(loadedItem);
						relatedItems.add(holder);
					}
					
					// The listener is how callers learn to call getItems again; lists already
					// handed out keep their placeholder.
					if(listener != null)
						listener.onLoaded();
				}
			});
		}
	}
	
	private boolean isDisplayable(ListFieldDef field){
		// Hidden fields, fields of type Computed in any letter case, and fields not shown on the
		// display form are excluded before the visibility rules apply.
		return !field.isHidden() && !"Computed".equalsIgnoreCase(field.getType()) && field.isShowInDisplayForm() && this.isVisibleProperty(field);
	}
	
	private PropertyModel createPropertyRow(List<ListFieldDef> fields, ListFieldDef field, String value){
		if(this.canUseLicensedOptions && WorkflowStatusHelper.isStatusField(field))
				value = WorkflowStatusHelper.getWorkflowStatus(this.item, value, fields);
		final String cellTitle = field.getDisplayName();
		PropertyModel p;
		// Full mode keeps the field's rich-text flag, so the adapter uses the rich-text cell.
		// Compact mode strips tags, normalizes the text and marks the row compact, so it renders
		// in a plain PropertyCell capped at four lines.
		if(!this.compactMode){
			p = new PropertyModel(cellTitle, value, field.isRichText(), false);
		}
		else{
			String text = field.isRichText() ? FieldValues.normalizeText(FieldValues.stripTags(value)) : value;
			p = new PropertyModel(cellTitle, text, false, true);
		}
		
		// Set for any rich-text field, in either mode.
		if(field.isRichText())
			this.hasMultilineProperty = true;
		
		return p;
	}

	private void addCreatedModified(List<Object> items) {
		StringTriple metadata = new StringTriple();
		// Each line is filled only when both the person and the date exist; the triple is added
		// even if all three parts stay unset.
		if(!TextUtils.isEmpty(item.getAuthor()) && item.getCreated() != null){
			String dateValue = DateHelper.formatMediumDate(item.getCreated(), true);
			metadata.setFirst(ResourceStrings.formatString(this.resources, R.string.created_info, dateValue, item.getAuthor()));
		}
		if(!TextUtils.isEmpty(item.getEditor()) && item.getModified() != null){
			String dateValue = DateHelper.formatMediumDate(item.getModified(), true);
			metadata.setSecond(ResourceStrings.formatString(this.resources, R.string.modified_info, dateValue, item.getEditor()));
		}
			
		if(this.item.isDocumentType()){
			String sizeValue = this.item.getFileSizeText(this.resources);
			if(!TextUtils.isEmpty(sizeValue))			
				metadata.setThird(ResourceStrings.formatString(this.resources, R.string.file_size_info, sizeValue));
		}
		items.add(metadata);
	}
	
	public boolean hasCheckedOut(){
		return this.hasCheckedOutItem;
	}
	
	public boolean isCompact(){
		return this.compactMode;
	}
	
	public boolean hasMultiline(){
		return this.hasMultilineProperty;
	}
	
	public List<Object> getItems(){
		// Copying keeps the related rows out of the base list, so repeated calls do not stack
		// sections.
		ArrayList<Object> result = new ArrayList<Object>(this.items);
		addRelatedItems(result);
		return result;
	}
	
	private void addRelatedItems(List<Object> dest) {
        if (this.relatedItemsLoader != null && this.relatedItemsLoader.hasRelatedItems()) {
            dest.add(new ValueHolder(ResourceStrings.getString2(R.string.related_items_title, new Object[0])));
            // Null means the resolve callback has not run yet; the adapter shows the placeholder
            // as a progress cell.
            if (this.relatedItems == null) {
                dest.add(new ModelPlaceholder());
            } else {
                dest.addAll(this.relatedItems);
                if (hasMoreRelated) {
                    // Marks that more related items exist than were loaded; the adapter renders it
                    // as type 8.
                    dest.add(new ModelConstants());
                }
            }
        }
    }

}
