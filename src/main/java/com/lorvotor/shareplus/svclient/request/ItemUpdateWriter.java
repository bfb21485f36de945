/*
 * Writes the Field elements of one list-item change: New, Update or Delete. The static factories
 * pick the action, the item id and the content type whose field schema governs the write. For
 * updates and deletes they also supply the item's stored properties and folder path. The
 * constructor copies both maps, so later edits to the caller's maps do not change it. writeFields
 * emits ID, then the schema-known fields with dates, lists and file names formatted, the hidden
 * version for updates, and always ContentTypeId last.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListTemplate;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.DateHelper;
import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.StringUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ItemUpdateWriter {

	private enum Action {
		New ("New"), 
		Update ("Update"), 
		Delete ("Delete");
		
		Action(String value) {
			label = value;
		}
		
		private final String label;
		
		public String getLabel() {
			return label;
		}
	}
	
	/**
	 * Folder path joined with FileLeafRef to form FileRef. The caller supplies it for New;
	 * otherwise it is taken from the item.
	 */
	private String baseFolderPath;
	private Action action;
	private ContentType item;
	private Map<String, Object> fields;
	/**
	 * The item's stored properties, empty for New. Consulted for ows_owshiddenversion and
	 * ows_fAllDayEvent.
	 */
	private Map<String, String> existingFields;
	
	
	private ItemUpdateWriter(Action action, String id, ContentType item,
			Map<String, Object> fields,
			Map<String, String> properties, String basePath) {
		this.action = action;
		baseFolderPath = basePath;
		
		this.item = item;
		if (fields != null) {
			this.fields = new HashMap<String, Object>(fields);
		}
		else {
			this.fields = new HashMap<String, Object>();
		}
		if (properties != null) {
			existingFields = new HashMap<String, String>(properties);
		}
		else {
			existingFields = new HashMap<String, String>();
		}
		
		// ID is put after copying, so it overrides any ID the caller passed. For New it is the
		// literal New.
		this.fields.put("ID", id);
	}
	
	String getActionLabel() {
		return action.getLabel();
	}
	
	
	void writeFields(Writer body) throws IOException {
		List<ListFieldDef> schema = item.getFields();
		boolean isDeleting = action.equals(Action.Delete);
			// LinkFilename is removed on every call, so it is never written even when the schema
			// has it.
			fields.remove("LinkFilename");
		for (Map.Entry<String, Object> pair : fields.entrySet()) {
			String name = pair.getKey();
			Object value = pair.getValue();
			// ID, and FileRef when deleting, skip the schema check. Every other name is written
			// only if the content type defines a column with that name.
			if (name.equals("ID"))
				writeField(body, name, (String) value);
			else if (isDeleting && name.equals("FileRef")) 
				writeField(body, name, (String) value);
			else {
				// For folders, string values of FSObjType and BaseName are written directly
				// without consulting the schema.
				if (item.isFolder() && value instanceof String
						&& (name.equals("FSObjType") || name.equals("BaseName"))) {
					writeSpecialField(body, name, (String)value);
					continue;
				}
				ListFieldDef column = CollectionUtils.findFieldByName(name, schema);
				if (column != null) {
					String str = formatFieldValue(value, column);
					// FileLeafRef first produces FileRef, plus BaseName for non-folders, then
					// writes itself. For example, base path /Docs and value a.txt give FileRef
					// /Docs/a.txt.
					if (name.equals("FileLeafRef"))
						writeFileRef(body, str);
					writeField(body, name, str);
				}
			}
		}
		// Only updates carry owshiddenversion. It is copied unescaped from the stored property and
		// omitted when absent or empty.
		if (action.equals(Action.Update)) {
			String iteration = existingFields.get("ows_owshiddenversion");
			if (!TextUtils.isEmpty(iteration))
				body.append("<Field Name=\"owshiddenversion\">").append(iteration).append("</Field>");
		}
		
		// Always the last field written. A null content type id writes nothing, because writeField
		// skips null values.
		writeField(body, "ContentTypeId", item.getId());
	}

	private void writeFileRef(Writer body, String fileName) throws IOException {
		writeField(body, "FileRef", baseFolderPath + "/" + fileName);
		if (!item.isFolder())
			writeField(body, "BaseName", StringUtils.stripExtension(fileName));
	}
	
	private void writeSpecialField(Writer body, String name, String str) throws IOException {
		if (name.equals("FSObjType"))
			writeField(body, name, str);
		else if (name.equals("BaseName"))
			writeField(body, name, str);
	}

	/**
	 * A null value produces no element at all. Name and value are both XML-escaped.
	 */
	private void writeField(Writer body, String name, String value) throws IOException {
		if (value != null) {
			body
					.append("<Field Name=\"").append(StringEscapeUtils.escapeXml10(name)).append("\">")
					.append(StringEscapeUtils.escapeXml10(value))
					.append("</Field>");
		}
	}

	private String formatDateValue(Date value, ListFieldDef column) {
		String format = null;
		// Only EventDate and EndDate in an events-template list may use formatDate; every other
		// date uses formatIso.
		boolean isEvent = (item.getListTemplate().getListTemplate() == SpListTemplate.SPListTemplateEvents);
		boolean isEventsFormat = isEvent &&
				(column.getName().equals("EventDate") || column.getName().equals("EndDate"));
		if(isEventsFormat) {
			Object fAllDayEvent = fields.get("fAllDayEvent");
			// A Boolean fAllDayEvent in the pending fields takes precedence. Otherwise the stored
			// ows_fAllDayEvent must equal 1.
			boolean isAllDayDate = fAllDayEvent != null && fAllDayEvent instanceof Boolean? 
					(Boolean)fAllDayEvent :
					existingFields.size() > 0 && "1".equals(existingFields.get("ows_fAllDayEvent"));

			if(isAllDayDate)
				format = DateHelper.formatDate(value, false);
		}
		// Falls back to ISO for non-all-day dates, or when formatDate returned null.
		if (format == null)
			format = DateHelper.formatIso(value);
		return format;
	}

	private String formatObjectValue(Object value, ListFieldDef column) {
		String str;
		if (value instanceof Date)
			str = formatDateValue((Date)value, column);
		else	
			str = FieldValues.toStringValue(value);
		return str;
	}
	
	/**
	 * Each element is formatted on its own and joined with ;# so [a, b, c] gives a;#b;#c. An empty
	 * list gives an empty string.
	 */
	private String joinListValues(ArrayList<?> list, ListFieldDef column) {
		String concat = "";
		boolean first = true;
		for (Object elem : list) {
			String str = formatObjectValue(elem, column);
			if (first) {
				concat = concat.concat(str);
				first = false;
			}
			else
				concat = concat.concat(";#" + str);
		}
		return concat;
	}
	
	private String formatFieldValue(Object value, ListFieldDef column) {
		String str;
		// Only ArrayList instances are joined. Any other List type goes through formatObjectValue
		// as a single value.
		if (value instanceof ArrayList)
			str = joinListValues((ArrayList<?>)value, column);
		else
			str = formatObjectValue(value, column);
		return str;
	}

	/**
	 * Content type comes from list.findContentType. With no stored properties, all-day checks rely
	 * on the pending fields alone.
	 */
	static ItemUpdateWriter forNew(SpList list, String contentTypeId, Map<String, Object> fields, String basePath) {
		return new ItemUpdateWriter(ItemUpdateWriter.Action.New, "New", list.findContentType(contentTypeId), fields, null, basePath);
	}

	static ItemUpdateWriter forUpdate(SharePointItem item, Map<String, Object> fields) {
		return new ItemUpdateWriter(ItemUpdateWriter.Action.Update, item.getItemId(), item.getContentType(), fields, item.getProperties(), item.getFolderPath());
	}

	/**
	 * Only document items with a non-empty FileRef get a FileRef field, reduced by
	 * StringUtils.splitSecondPart. Other deletes send just ID and ContentTypeId.
	 */
	static ItemUpdateWriter forDelete(SharePointItem item) {
		Map<String, Object> fields = null;
		if (item.isDocumentType()) {
			String path = item.getFileRef();
			if (!TextUtils.isEmpty(path)) {
				path  = StringUtils.splitSecondPart(path);
				fields= new HashMap<String, Object>();
				fields.put("FileRef", path);
			}
		}
		return new ItemUpdateWriter(ItemUpdateWriter.Action.Delete, 
				item.getItemId(), item.getContentType(), fields, item.getProperties(), item.getFolderPath());
	}
}
