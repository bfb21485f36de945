/*
 * Models one list item read from a map of ows_ field values: populateFromMap copies the map into
 * typed fields and picks the content type, then applyProperties adds the body value, folder flag,
 * label and child counts. Display methods such as getTitle, getBodyText and buildSummary derive
 * text through fallback chains, while getUri, getFileName and getFileExtension all start from one
 * resolved file reference. The owning list supplies fields, content types, template and library,
 * so it must be set before populating or calling anything that reads it.
 */
package com.lorvotor.shareplus.field;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.xmlparse.ContentIcons;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.DateHelper;
import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.StringUtils;
import com.lorvotor.utils.UriUtils;
import com.lorvotor.utils.Utilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SharePointItem extends ColumnInfo implements SharedItem, ContentTypeProvider {
	private boolean pending;
	private boolean isNew;
	/**
	 * Builds a key of the form sp_item:<list name>:<item id>; list Docs and id 7 give
	 * sp_item:Docs:7. getFavoriteItem uses it as the favorite's key, so the list must be set
	 * first.
	 */
	@Override
	public final String getLabel() {
		final StringBuilder builder = new StringBuilder();
		
		builder.append("sp_item").append(":").append(this.site.getName()).append(":").append(this.itemId);
		return builder.toString();
	}
	
	/**
	 * Raw field map keyed by names such as ows_Title; many methods read it directly, so it must be
	 * non-null before they run.
	 */
	private Map<String, String> properties;
	private SpList site;
	private String itemId;
	private String url;
	private String contentTypeId;
	private boolean folder;
	/**
	 * Set from a content type id starting 0x012002, unlike folder, which comes from ows_FSObjType;
	 * buildSummary and getBodyText branch on it.
	 */
	private boolean folderType;
	private List<FolderNode2> childItems;
	private String childFolderCount;
	private String itemChildCount;
	private String serverUrl;
	private String author;
	private String    editor;
	private Date modified;
	private String    checkoutUser;
	private String version;
	private String    docIcon;
	private String hiddenVersion;
	private ContentType contentType;
	private Date created;
	private String sharedBy;
	private String    fileLeafRef;
	private String fileRef;
	private int sortIndex;
	private boolean message;
	private boolean link;
	private boolean event;
	private boolean recurring;

	public final int getSortIndex() {
		return sortIndex;
	}

	public final void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public final boolean isCheckedOut() {
		return !org.apache.commons.lang3.StringUtils.isEmpty(this.checkoutUser);
	}

	/**
	 * Produces text only when folder is set and folderType is not; other items get an empty
	 * string. With counts "3" and "5" both phrases are merged through subtitle_folder_items, while
	 * "0" and "5" give only the item-count phrase. Empty or non-digit counts are skipped, and a
	 * digit string beyond int range makes parseInt throw.
	 */
	public final String buildSummary(Context context) {
		StringBuffer buffer = new StringBuffer();
		Resources r = context.getResources();

		if (this.folder && !this.folderType) {
			if (!TextUtils.isEmpty(this.childFolderCount) && TextUtils.isDigitsOnly(this.childFolderCount)) {
				int count = Integer.parseInt(this.childFolderCount);
				if (count > 0) {
					buffer.append(r.getQuantityString(R.plurals.subfolders, count, count));
				}
			}
			if (!TextUtils.isEmpty(this.itemChildCount) && TextUtils.isDigitsOnly(this.itemChildCount)) {
				int count = Integer.parseInt(this.itemChildCount);
				if (count > 0) {
					if (buffer.length() > 0) {
						// Both counts are positive here, so the format string combines the two
						// phrases instead of appending them.
						return String.format(r.getString(R.string.subtitle_folder_items), buffer.toString(), r.getQuantityString(R.plurals.items_count, count, count));
					}
					buffer.append(r.getQuantityString(R.plurals.items_count, count, count));
				}
			}
		}
		return buffer.toString();
	}

	public final String getDecodedTitle() {
		// Reads the category, which populateFromMap fills from ows_URL, through
		// FieldValues.firstCommaToken.
		return FieldValues.firstCommaToken(getCategory());
	}

	/**
	 * Returns null when the list has no field definitions, has no FileSizeDisplay field, or the
	 * item's ows_FileSizeDisplay value is empty; otherwise the value is formatted with that field
	 * definition.
	 */
	public final String getFileSizeText(Resources resources) {
		String result = null;
		List<ListFieldDef> listFields = site.getFields();

		if (listFields == null) {
			return result;
		}
		ListFieldDef sizeField = CollectionUtils.findFieldByName("FileSizeDisplay", listFields);
		if (sizeField != null) {
			String valueStr = properties.get("ows_FileSizeDisplay");
			if (!TextUtils.isEmpty(valueStr)) {
				result = Utilities.formatFieldValue(valueStr, sizeField, this, false, false, resources, false);
			}
		}
		return result;
	}

	public final boolean isDocumentType() {
		// The id passes through ContentType.stripHexPrefix first; a result starting 0101 marks a
		// document.
		final String lcTypeId = ContentType.stripHexPrefix(contentTypeId);

		return lcTypeId.startsWith("0101");
	}

	private String resolveFileName() {
		// Prefers the full file reference and falls back to the leaf reference; getUri,
		// getFileName and getFileExtension all build on this one choice.
		String fileName = !TextUtils.isEmpty(this.fileRef) ? this.fileRef : this.fileLeafRef;
		return FieldValues.afterSeparator(fileName);
	}

	public final URI getUri() throws URISyntaxException {
		final String path = resolveFileName();
		
		// Appends the resolved path to the list library's URI; a path that cannot form a URI
		// surfaces as URISyntaxException.
		return UriUtils.withPath(this.site.getSiteLibrary().toUri(), path);
	}

	@Override
	public final String getFileName() {
		return PathUtils.getFileName(resolveFileName());
	}

	@Override
	public String getThumbnailUrl() {
		return this.getSite().getSiteLibrary().getLabel2() + "/" + this.getSite().getLabel2();
	}

	@Override
    public String getMimeType() {
        // Returns null when MimeTypeMap has no entry for the extension.
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        return mime.getMimeTypeFromExtension(getFileExtension());
    }

	public final String getFileExtension() {
		return PathUtils.getFileExtension(resolveFileName());
	}

	private String[] getWorkspaceParts() {
		// Parts exist only when ows_WorkspaceLink is exactly 1 and ows_Workspace is non-empty;
		// otherwise the result is null.
		String markerFlag = properties.get("ows_WorkspaceLink");
		if (!TextUtils.isEmpty(markerFlag) && markerFlag.equals("1")) {
			String marker = properties.get("ows_Workspace");
			if (!TextUtils.isEmpty(marker)) {
				// Newlines are removed first so a value wrapped across lines still splits cleanly
				// on commas.
				String parts[] = marker.replace("\n", "").split(",");
				return parts;
			}
		}
		return null;
	}

	/**
	 * Needs at least two parts and returns the last, so a,b,c gives c while a single part gives
	 * null.
	 */
	public final String getWorkspaceName() {
		String[] parts = getWorkspaceParts();
		if (parts == null || parts.length <= 1)
			return null;
		return parts[parts.length - 1];
	}

	/**
	 * Documents with a link file name use it without its extension; everything else uses
	 * ows_Title. An empty result falls back to the label.
	 */
	private String resolveTitle(boolean isDocType) {
		String result = null;
		String link = this.properties.get("ows_LinkFilename");

		if (!TextUtils.isEmpty(link) && isDocType) {
			result = StringUtils.stripExtension(link);
		} else {
			result = this.properties.get("ows_Title");
		}

		if (TextUtils.isEmpty(result)) {
			result = getLabel2();
		}
		return result;
	}

	/**
	 * Without ows_FullName, it joins first and last name with a space, using ows_Title when
	 * ows_LastName is absent and empty strings for missing parts. With only a title of Ops the
	 * result is a space followed by Ops; with nothing set it is a single space, which getTitle
	 * trims to empty.
	 */
	private String resolveFullName() {
		String name = this.properties.get("ows_FullName");

		if (TextUtils.isEmpty(name)) {
			String borderName = this.properties.get("ows_FirstName");
			String title = this.properties.get("ows_LastName");
			String first = borderName != null ? borderName : "";

			if (title == null)
				title = this.properties.get("ows_Title");

			name = first + " " + (title != null ? title : "");
		}
		return name;
	}

	/**
	 * With no content type the label is returned. Otherwise only a non-empty ows_URL title field
	 * yields text (the part after its comma); every other path returns null, so getTitle falls
	 * back.
	 */
	private String resolveFieldValue() {
		if (this.contentType == null) {
			return getLabel2();
		}

		String titleField = this.contentType.getTitleFieldName();
		if (!TextUtils.isEmpty(titleField)) {
			String value = this.properties.get(titleField);

			if (TextUtils.isEmpty(value)) {
				return null;
			}
			if (titleField.equalsIgnoreCase("ows_URL")) {
				return FieldValues.substringAfter(",", value);
			}
		}
		return null;
	}

	private String buildSaysLabel() {
		String name = this.sharedBy;

		return !TextUtils.isEmpty(name) ? ResourceStrings.getString2(R.string.says, new Object[] { this.sharedBy })
				: ResourceStrings.getString2(R.string.says, new Object[] { this.author });
	}

	/**
	 * The first matching case wins, in this order: document or folder, message flag, message
	 * content type, survey list, then the title field. The message flag comes from a 0x0106 id
	 * prefix, so it is tested before the content type enum.
	 */
	private String buildPrimaryLabel(Resources resources) {
		ContentTypeId cID = ContentTypeId.SPContentTypeUnknown;
		if (this.contentType != null) {
			cID = this.contentType.getContentTypeId();
		}
		boolean isDocType = !isDocumentType() && cID != ContentTypeId.SPContentTypeDocumentLink ? false : true;

		if (isDocType || this.folder) {
			return resolveTitle(isDocType);
		}

		if (this.message) {
			return resolveFullName();
		}

		if (cID == ContentTypeId.SPContentTypeMessage) {
			return buildSaysLabel();
		}

		// Survey responses show the view_response text, with # and the label appended when a label
		// exists.
		if (this.site.getListTemplate() == SpListTemplate.SPListTemplateSurvey) {
			if (TextUtils.isEmpty(getLabel2()))
				return resources.getString(R.string.view_response);
			return resources.getString(R.string.view_response) + " #" + getLabel2();
		}
		return resolveFieldValue();
	}

	/**
	 * Fallback chain: primary label, stored label, ows_LinkFilename, then the notitle resource;
	 * the winner is trimmed. Resources come from the application context holder, which must
	 * already hold a context.
	 */
	public final String getTitle() {
		Resources resources = AppContextHolder.getInstance().getContext().getResources();
		String result = buildPrimaryLabel(resources);
		
		if (TextUtils.isEmpty(result)) {
			result = getLabel2();
		}
		if (TextUtils.isEmpty(result)) {
			result = this.properties.get("ows_LinkFilename");
		}
		if (TextUtils.isEmpty(result)) {
			result = resources.getString(R.string.notitle);
		}
		return !TextUtils.isEmpty(result) ? result.trim() : "";
	}
	
	/**
	 * Returns empty whenever _auxBody holds a value. Otherwise folderType items read
	 * ows_BodyAndMore, then ows_Body, and other items read the value applyTitleField copied. The
	 * text has its tags stripped and is then normalized; a null source gives empty.
	 */
	public final String getBodyText() {
		if (TextUtils.isEmpty(this.properties.get("_auxBody"))) {
			String raw = "";
			if (this.folderType) {
				raw = this.properties.get("ows_BodyAndMore");
				if (TextUtils.isEmpty(raw)) {
					raw = this.properties.get("ows_Body");
				}
			} else {
				raw = this.getValue();
			}
			if (raw != null) {
				return FieldValues.normalizeText(FieldValues.stripTags(raw));
			}
		}
		return "";
	}

	public final ContentType getContentType() {
		return this.contentType;
	}

	public final void setContentType(final ContentType contentType) {
		this.contentType = contentType;
	}

	public final SpList getSite() {
		return this.site;
	}

	public final void setSite(final SpList site) {
		this.site = site;
	}

	public final String getItemId() {
		return this.itemId;
	}

	public final void setItemId(final String itemId) {
		this.itemId = itemId;
	}

	public final String getUrl() {
		return this.url;
	}

	public final void setUrl(final String url) {
		this.url = url;
	}

	public final String getContentTypeId() {
		return contentTypeId;
	}

	public final void setContentTypeId(String contentTypeId) {
		this.contentTypeId = contentTypeId;
	}

	public final Date getCreated() {
		return this.created;
	}
	public final void setCreated(Date date) {
		this.created = date;
	}

	public final Date getModified() {
		return this.modified;
	}

	public final void setModified(Date date) {
		this.modified = date;
	}

	public final String getVersion() {
		return this.version;
	}

	public final void setVersion(final String version) {
		this.version = version;
	}

	public final String getAuthor() {
		return this.author;
	}

	public final void setAuthor(String author) {
		this.author = author;
	}

	public final String getEditor() {
		return this.editor;
	}

	public final void setEditor(String editor) {
		this.editor = editor;
	}

	public final boolean isFolder() {
		return this.folder;
	}

	public final void setFolder(boolean isFolder) {
		this.folder = isFolder;
	}
	
	public final void setMessage(boolean isMessage) {
		this.message = isMessage;
	}
	
	public final void setLink(boolean isLink) {
		this.link = isLink;
	}

	public final boolean isFolderType() {
		return this.folderType;
	}

	public final void setFolderType(boolean isFolderType) {
		this.folderType = isFolderType;
	}
	
	public final void setEvent(boolean isEvent) {
		this.event = isEvent;
	}
		
	public final void setRecurring(boolean isRecurring) {
		this.recurring = isRecurring;
	}

	public final void setChildFolderCount(String childFolderCount) {
		this.childFolderCount = childFolderCount;
	}

	public final void setItemChildCount(String itemChildCount) {
		this.itemChildCount = itemChildCount;
	}

	public final String getServerUrl() {
		return this.serverUrl;
	}

	public final void setServerUrl(final String url) {
		this.serverUrl = url;
	}

	public final String getDocIcon() {
		return this.docIcon;
	}

	public final void setDocIcon(String docIcon) {
		this.docIcon = docIcon;
	}

	public final String getCheckoutUser() {
		return this.checkoutUser;
	}

	public final void setCheckoutUser(String checkoutUser) {
		this.checkoutUser = checkoutUser;
	}

	public final void setHiddenVersion(String hiddenVersion) {
		this.hiddenVersion = hiddenVersion;
	}

	public final List<FolderNode2> getChildItems() {
		return this.childItems;
	}

	public final String getFileRef() {
		return this.fileRef;
	}

	public final void setFileRef(String fileRef) {
		this.fileRef = fileRef;
	}

	public final String getFileLeafRef() {
		return this.fileLeafRef;
	}

	public final void setFileLeafRef(String fileLeafRef) {
		this.fileLeafRef = fileLeafRef;
	}

	public final Map<String, String> getProperties() {
		return properties;
	}

	public final void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public final String getFileNameFromRef() {
		return StringUtils.splitSecondPart(getFileRef());
	}

	/**
	 * Tries ows_FileDirRef, then ows_FileRef with its extension stripped, then the list's relative
	 * web URL; each map value passes through splitSecondPart.
	 */
	public final String getFolderPath() {
		String ref = this.properties.get("ows_FileDirRef");
		String result;
		if (TextUtils.isEmpty(ref)) {
			ref = this.properties.get("ows_FileRef");
			if (TextUtils.isEmpty(ref)) {
				result = this.site.getRelativeWebUrl();
			} else {
				result = StringUtils.stripExtension(StringUtils.splitSecondPart(ref));
			}
		} else {
			result = StringUtils.splitSecondPart(ref);
		}
		return result;
	}

	/**
	 * Must follow setSite and setProperties, since it reads this.properties and the list.
	 * populateFromMap runs first so the content type is known before the body value and label are
	 * derived from it.
	 */
	public final void applyProperties() {

		populateFromMap(this.properties);
		ContentType contentType = getContentType();
		applyTitleField(this.properties, contentType);

		String docType = this.properties.get("ows_FSObjType");
		// A value ending in 1 marks a folder; a missing or empty value means not a folder.
		boolean isFolder = !TextUtils.isEmpty(docType) && (docType.endsWith("1"));

		setFolder(isFolder);
		// Folders outside discussion boards take their label from the leaf name; discussion-board
		// folders and all other items go through applyLinkFields when a content type exists.
		if (isFolder && site.getListTemplate() != SpListTemplate.SPListTemplateDiscussionBoard) {
			String fileLeafRef = this.properties.get("ows_FileLeafRef");
			setLabel(FieldValues.afterSeparator(fileLeafRef));
		} else if (contentType != null) {
			applyLinkFields(this.properties, contentType);
		}

		if (isFolder()) {
			readChildCounts(this.properties);
		}
	}

	/**
	 * Requires the list to be set already, because the content type lookup and fallback read it;
	 * the given map also replaces the stored properties.
	 */
	public final void populateFromMap(Map<String, String> properties) {
		setProperties(properties);
		setSite(this.site);
		setItemId(properties.get("ows_ID"));
		setCategory(properties.get("ows_URL"));
		setUrl(FieldValues.afterSeparator(properties.get("ows_UniqueId")));
		setAuthor(StringUtils.extractName(properties.get("ows_Author")));
		setEditor(StringUtils.extractName(properties.get("ows_Editor")));

		String val = properties.get("ows_Created");
		setCreated(DateHelper.parseIsoDate(val));

		val = properties.get("ows_Modified");
		setModified(DateHelper.parseIsoDate(val));
		setCheckoutUser(StringUtils.extractName(properties.get("ows_CheckoutUser")));
		val = properties.get("ows__UIVersionString");
		setVersion(val);

		val = properties.get("ows_DocIcon");
		setDocIcon(val);

		val = properties.get("ows_owshiddenversion");
		setHiddenVersion(val);

		val = properties.get("ows_FileLeafRef");
		setFileLeafRef(val);

		val = properties.get("ows_FileRef");
		setFileRef(val);

		val = properties.get("ows_ServerUrl");
		setServerUrl(val);

		String typeValue = properties.get("ows_ContentTypeId");
		String cID = FieldValues.afterSeparator(typeValue);

		setContentTypeId(cID);
		// An empty id falls back to the list's first content type, so items without
		// ows_ContentTypeId still resolve a type when the list has any.
		if (TextUtils.isEmpty(cID) && this.site.getContentTypes().size() > 0) {
			ContentType first = (ContentType) this.site.getContentTypes().get(0);

			cID = first.getId();
			setContentTypeId(cID);
		}
		// The lookup may find nothing, leaving the content type null; type flags are applied only
		// when some id is known.
		ContentType contentType = this.site.findContentType(cID);
		setContentType(contentType);
		if (!TextUtils.isEmpty(cID)) {
			applyContentTypeFlags(properties, cID);
		}
	}

	/**
	 * Flags come from id prefixes: 0x0106 sets message, 0x0105 link, 0x012002 folderType, and
	 * 0x0102 ids also read the all-day and recurrence fields. The prefix tests are case-sensitive.
	 */
	private void applyContentTypeFlags(Map<String, String> properties, final String cID) {
		setMessage(cID.startsWith("0x0106"));
		setLink(cID.startsWith("0x0105"));
		setFolderType(cID.startsWith("0x012002"));
		if (cID.startsWith("0x0102")) {
			String strAllDayEvent = properties.get("ows_fAllDayEvent");
			String strRecurrence = properties.get("ows_fRecurrence");

			// Empty or non-digit values leave the existing flag untouched rather than clearing it.
			if (!TextUtils.isEmpty(strAllDayEvent) && TextUtils.isDigitsOnly(strAllDayEvent)) {
				setEvent(FieldValues.parseBoolean(strAllDayEvent));
			}
			if (!TextUtils.isEmpty(strRecurrence) && TextUtils.isDigitsOnly(strRecurrence)) {
				setRecurring(FieldValues.parseBoolean(strRecurrence));
			}
		}
	}

	/**
	 * Copies the content type's body field value into the inherited value that getBodyText and
	 * toRecord read; nothing changes without a content type or body field name.
	 */
	private void applyTitleField(Map<String, String> properties, ContentType contentType) {
		if (contentType != null) {
			String field = contentType.getBodyFieldName();
			if (!TextUtils.isEmpty(field)) {
				String fieldValue = properties.get(field);
				setValue(fieldValue);
			}
		}
	}

	/**
	 * Takes the label from the title field. Document libraries drop the text after the last dot
	 * (report.v2.docx gives report.v2), link types keep the text after the comma, and other lists
	 * use the field as is. An empty field on a survey falls back to the item id, then
	 * ows_LinkFilename and ows_Title are tried in turn.
	 */
	private void applyLinkFields(Map<String, String> properties, ContentType contentType) {
		String field = properties.get(contentType.getTitleFieldName());
		if (!TextUtils.isEmpty(field)) {
			if (site.isDocumentLibrary()) {
				if (field.contains(".")) {
					setLabel(field.substring(0, field.lastIndexOf('.')));
				} else {
					setLabel(field);
				}
			} else if (contentType.getContentTypeId() == ContentTypeId.SPContentTypeLink) {
				setLabel(FieldValues.substringAfter(",", field));
			} else {
				setLabel(field);
			}
		} else if (site.getListTemplate() == SpListTemplate.SPListTemplateSurvey) {
			setLabel(getItemId());
		}

		if (TextUtils.isEmpty(getLabel2())) {
			field = properties.get("ows_LinkFilename");
			setLabel(field);
		}
		if (TextUtils.isEmpty(getLabel2())) {
			field = properties.get("ows_Title");
			setLabel(field);
		}

		String val = getLabel2();
		// Escaped markup ("&lt") is normalized; anything else has its tags stripped.
		if (!TextUtils.isEmpty(val)) {
			if (val.contains("&lt")) {
				setLabel(FieldValues.normalizeText(val));
			} else {
				setLabel(FieldValues.stripTags(val));
			}
		}
	}

	private void readChildCounts(Map<String, String> properties) {
		String folderStr = properties.get("ows_FolderChildCount");
		String itemStr = properties.get("ows_ItemChildCount");

		if (!TextUtils.isEmpty(folderStr)) {
			setChildFolderCount(FieldValues.afterSeparator(folderStr));
		}
		if (!TextUtils.isEmpty(itemStr)) {
			setItemChildCount(FieldValues.afterSeparator(itemStr));
		}
	}
	
	/**
	 * Copies a snapshot into a FileProperties record: the sort index becomes the serial, and the
	 * icon name and document flag are computed at call time.
	 */
	public final FileProperties toRecord() {
		FileProperties props = new FileProperties();
		props.setSerial(sortIndex);
		props.setItemId(itemId);
		props.setTitle(getLabel2());
		props.setListName(this.site.getName());
		props.setIconName(ContentIcons.getItemIconName(this));
		props.setDocument(this.isDocumentType());
		props.setModified(modified);
		props.setFileName(getFileName());
		props.setContentType(getValue());
		props.setFolder(isFolder());
		return props;
	}

	public final String getEtag() {
		return this.properties.get("Etag");
	}

	public final boolean isPending() {
		return this.pending;
	}

	public final void setPending(boolean pending) {
		this.pending = pending;
	}

	public final boolean isNewItem() {
		return this.isNew;
	}

	public final void setNewItem(boolean isNew) {
		this.isNew = isNew;
	}

	public final String buildFullUrl() {
		final String itemUrl = this.getSite().getName().concat(this.getUrl());

		return itemUrl;
	}

	/**
	 * Delegates to the content type, so one must have been resolved.
	 */
	public final ArrayList<String> findMatchingKeys(final Map<String, Object> dataSource) {
		return this.contentType.getMatchingFieldNames(this, dataSource);
	}

	/**
	 * Uses getLabel as the key, library-label/list-label as the notation, and the same icon name
	 * as toRecord.
	 */
	@Override
	public final FavoriteItem getFavoriteItem() {
		StringBuilder notation = new StringBuilder();

		notation.append(this.getSite().getSiteLibrary().getLabel2())		
		.append("/")
		.append(this.getSite().getLabel2());
		final String icon = ContentIcons.getItemIconName(this);
		return new FavoriteItem(this.getLabel(), ItemScope.SP_Item, this.getLabel2(), notation.toString(),icon);
	}	
}
