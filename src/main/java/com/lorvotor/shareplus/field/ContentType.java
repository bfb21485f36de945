/*
 * Models a list content type and derives its behaviour from its hex id. create picks a concrete
 * subclass from the id prefix. load fills the id, name, group, description, version and hidden
 * flag from a property map, while setListTemplate, setFields and setAddons supply the list, field
 * definitions and addons that later calls read directly. getContentTypeId classifies the id once
 * into a ContentTypeId and caches it, and isDocument, the title and body lookups and
 * DocumentContentType.isEditable all go through it. Subclasses decide the menu entries and whether
 * the type is editable.
 */
package com.lorvotor.shareplus.field;

import android.text.TextUtils;

import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.PathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class ContentType {
	private String id;
	private String name;
	private String group;
	private String description;
	private String version;
	private String url;
	private boolean hidden;
	private SpList listTemplate;
	private List<ListFieldDef> fields;
	private Map<String, String> properties;
	private List<ContentTypeAddon> addons;
	/**
	 * Cache for getContentTypeId: Unknown means not yet resolved, so an id that matches no prefix
	 * is classified again on every call.
	 */
	private ContentTypeId contentTypeId = ContentTypeId.SPContentTypeUnknown;

	protected ContentType() {
	}

	/**
	 * Values for absent keys come back null from Map.get, and Hidden goes through
	 * FieldValues.parseBooleanOr with false as the fallback.
	 */
	public final void load(Map<String, String> properties, String url) {
		this.properties = properties;
		setId(properties.get("ID"));
		setName(properties.get("Name"));
		setGroup(properties.get("Group"));
		setDescription(properties.get("Description"));
		setVersion(properties.get("Version"));
		setHidden(FieldValues.parseBooleanOr(properties.get("Hidden"), false));
		this.url = url;
	}

	private boolean hasField(String fieldName) {
		// Resolves the name with CollectionUtils.findFieldByName over fields; getContentTypeId
		// uses it for the document-link test.
		return CollectionUtils.findFieldByName(fieldName, this.fields) != null;
	}

	public static ContentType create(String contentTypeId) {
		ContentType contentType;
		// TextUtils.isEmpty accepts null, so null, empty and whitespace-only ids all yield
		// ExcludedTypeFilter.
		if (TextUtils.isEmpty(contentTypeId) || TextUtils.getTrimmedLength(contentTypeId) == 0) {
			contentType = new ExcludedTypeFilter();

		} else {
			// Example: 0x012002AB becomes 012002AB and takes the first branch, giving
			// DiscussionContentType, while 0x0120 skips that branch and gives FolderContentType.
			contentTypeId = stripHexPrefix(contentTypeId);

			// more specific (longer) prefixes are checked before the shorter ones they extend
			if (contentTypeId.startsWith("012002")) {
				contentType = new DiscussionContentType();
			} else if (contentTypeId.startsWith("0120")) {
				contentType = new FolderContentType();
			} else if (contentTypeId.startsWith("010101")) {
				contentType = new DefaultFieldDef();
			} else if (contentTypeId.startsWith("010100C568DB52D9D0A14D9B2FDCC96666E9F2")) {
				contentType = new WebNode();
			} else if (contentTypeId.startsWith("010108")) {
				contentType = new ListItemEntry();
			} else if (contentTypeId.startsWith("0101")) {
				contentType = new DocumentContentType();
			} else if (contentTypeId.startsWith("0108003365C4474CAE8C42BCE396314E88E51F00EC744AD16B86432F8DDA7FC185956329")) {
				contentType = new FolderNode();
			} else if (contentTypeId.startsWith("0108010064E42B14ADA442C78E98D686760A8493")) {
				contentType = new ListItemNode();
			} else {
				// Every id that does not start with 01 lands here, because every prefix above
				// begins with 01.
				contentType = new ExcludedTypeFilter();
			}
		}
		return contentType;
	}

	/**
	 * Returns the first addon that is a FormsUrls, or null if there is none; addons must already
	 * be set.
	 */
	final public FormsUrls findAddon() {
		FormsUrls result = null;
		for (ContentTypeAddon a : getAddons()) {
			if (a instanceof FormsUrls) {
				result = (FormsUrls) a;

				break;
			}
		}

		return result;
	}

	/**
	 * Strips only a lowercase 0x, so 0x0101 becomes 0101 while 0X0101 comes back unchanged; the id
	 * must not be null.
	 */
	public static String stripHexPrefix(String contentTypeId) {
		if (contentTypeId.startsWith("0x"))
			contentTypeId = contentTypeId.substring(2);
		return contentTypeId;
	}

	/**
	 * True for ids with or without 0x, which covers every id that create sends to DefaultFieldDef,
	 * WebNode, ListItemEntry or DocumentContentType.
	 */
	public static boolean isItemType(String contentTypeId) {
		return stripHexPrefix(contentTypeId).startsWith("0101");
	}

	final public ContentTypeId getContentTypeId() {
		if (this.contentTypeId != ContentTypeId.SPContentTypeUnknown)
			return this.contentTypeId;

		// Needs a non-null id. Example: 0x010801AB strips to 010801AB, misses every earlier test
		// and stops at 010801, giving WorkflowTask.
		String contentTypeId = stripHexPrefix(id);

		// more specific (longer) prefixes are checked before the shorter ones they extend
		do {
			if (contentTypeId.startsWith("0104")) {
				this.contentTypeId = ContentTypeId.SPContentTypeAnnouncement;

				break;
			}

			if (contentTypeId.startsWith("0111")) {
				this.contentTypeId = ContentTypeId.SPContentTypeComment;

				break;
			}

			if (contentTypeId.startsWith("0106")) {
				this.contentTypeId = ContentTypeId.SPContentTypeContact;

				break;
			}

			if (contentTypeId.startsWith("012002")) {
				this.contentTypeId = ContentTypeId.SPContentTypeDiscussion;

				break;
			}

			if (contentTypeId.startsWith("0116")) {
				this.contentTypeId = ContentTypeId.SPContentTypeContact;

				break;
			}

			if (contentTypeId.startsWith("0102")) {
				this.contentTypeId = ContentTypeId.SPContentTypeEvent;

				break;
			}

			if (contentTypeId.startsWith("0120")) {
				this.contentTypeId = ContentTypeId.SPContentTypeFolder;

				break;
			}

			if (contentTypeId.startsWith("010101")) {
				this.contentTypeId = ContentTypeId.SPContentTypeForm;

				break;
			}

			if (contentTypeId.startsWith("0103")) {
				this.contentTypeId = ContentTypeId.SPContentTypeIssue;

				break;
			}

			if (contentTypeId.startsWith("0105")) {
				this.contentTypeId = ContentTypeId.SPContentTypeLink;

				break;
			}

			if (contentTypeId.startsWith("0107")) {
				this.contentTypeId = ContentTypeId.SPContentTypeMessage;

				break;
			}

			if (contentTypeId.startsWith("010102")) {
				this.contentTypeId = ContentTypeId.SPContentTypePicture;

				break;
			}

			if (contentTypeId.startsWith("0110")) {
				this.contentTypeId = ContentTypeId.SPContentTypePost;

				break;
			}

			if (contentTypeId.startsWith("010801")) {
				this.contentTypeId = ContentTypeId.SPContentTypeWorkflowTask;

				break;
			}

			if (contentTypeId.startsWith("010802")) {
				this.contentTypeId = ContentTypeId.SPContentTypeAdministrativeTask;

				break;
			}

			if (contentTypeId.startsWith("0109")) {
				this.contentTypeId = ContentTypeId.SPContentTypeWorkflowHistory;

				break;
			}

			if (contentTypeId.startsWith("0108003365C4474CAE8C42BCE396314E88E51F00EC744AD16B86432F8DDA7FC185956329")) {
				this.contentTypeId = ContentTypeId.SPContentTypeNintexWorkflowTask;

				break;
			}

			if (contentTypeId.startsWith("0108")) {
				this.contentTypeId = ContentTypeId.SPContentTypeTask;

				break;
			}

			if (contentTypeId.startsWith("010104")) {
				this.contentTypeId = ContentTypeId.SPContentTypeDocument;

				break;
			}

			if (contentTypeId.startsWith("010108")) {
				this.contentTypeId = ContentTypeId.SPContentTypeWiki;

				break;
			}

			if (contentTypeId.startsWith("0026")) {
				this.contentTypeId = ContentTypeId.SPContentTypeMeetingAttendee;

				break;
			}

			if (contentTypeId.startsWith("00D9")) {
				this.contentTypeId = ContentTypeId.SPContentTypeMeetingAgenda;

				break;
			}

			// This is reached only when every prefix above has missed, and it reads listTemplate,
			// so listTemplate must be set by then. On an external list, all later prefixes,
			// including plain 0101, are skipped and the kind becomes External.
			if (listTemplate.getListTemplate() == SpListTemplate.SPListTemplateExternalList) {
				this.contentTypeId = ContentTypeId.SPContentTypeExternal;

				break;
			}

			if (contentTypeId.startsWith("010100C568DB52D9D0A14D9B2FDCC96666E9F2")) {
				this.contentTypeId = ContentTypeId.SPContentTypePage;

				break;
			}

			if (contentTypeId.startsWith("01010A")) {
				this.contentTypeId = ContentTypeId.SPContentTypeLinkToDocument;

				break;
			}

			if (contentTypeId.startsWith("010105")) {
				this.contentTypeId = ContentTypeId.SPContentTypeMasterPage;

				break;
			}

			if (contentTypeId.startsWith("0101000F1C8B9E0EB4BE489F09807B2C53288F")) {
				this.contentTypeId = ContentTypeId.SPContentTypeSystemMasterPage;

				break;
			}

			if (contentTypeId.startsWith("010109")) {
				this.contentTypeId = ContentTypeId.SPContentTypeBasicPage;

				break;
			}

			if (contentTypeId.startsWith("01010007FF3E057FA8AB4AA42FCB67B453FFC1")) {
				this.contentTypeId = ContentTypeId.SPContentTypeSystemPageLayout;

				break;
			}

			if (contentTypeId.startsWith("01010B")) {
				this.contentTypeId = ContentTypeId.SPContentTypeDublinCoreColumns;

				break;
			}

			if (contentTypeId.startsWith("010100C3676CDFA2F24E1D949A8BF2B06F6B8B")) {
				this.contentTypeId = ContentTypeId.SPContentTypeReportBuilder;

				break;
			}

			if (contentTypeId.startsWith("0101007DFDDF56F8A9492DAA9366B83A95B3A0")) {
				this.contentTypeId = ContentTypeId.SPContentTypeReportDataSource;

				break;
			}

			if (contentTypeId.startsWith("010100D8704AF8ED734F4088724751E0F2727D")) {
				this.contentTypeId = ContentTypeId.SPContentTypeReportBuilderModel;

				break;
			}

			if (contentTypeId.startsWith("010100734778F2B7DF462491FC91844AE431CF")) {
				this.contentTypeId = ContentTypeId.SPContentTypeListViewStyle;

				break;
			}

			if (contentTypeId.startsWith("0101")) {
				// A 0101 id becomes DocumentLink only when url ends with /NewLink.aspx and the
				// fields include URL; otherwise it becomes Document.
				if (this.url != null && this.url.endsWith("/NewLink.aspx") && hasField("URL")) {
					this.contentTypeId = ContentTypeId.SPContentTypeDocumentLink;

					break;
				}
				this.contentTypeId = ContentTypeId.SPContentTypeDocument;
				break;
			}
		} while (false);

		return this.contentTypeId;
	}

	final public boolean isAudio() {
		// Tests the raw id rather than the cached kind, which resolves such ids through the 0101
		// branch.
		return stripHexPrefix(id).startsWith("0101009148F5A04DDD49CBA7127AADA5FB792B006973ACD696DC4858A76371B2FB2F439A");
	}

	final public boolean isVideo() {
		return stripHexPrefix(id).startsWith("0101009148F5A04DDD49CBA7127AADA5FB792B00291D173ECE694D56B19D111489C4369D");
	}

	final public boolean isImage() {
		return stripHexPrefix(id).startsWith("0101009148F5A04DDD49CBA7127AADA5FB792B00AADE34325A8B49CDA8BB4DB53328F214");
	}


	final public boolean isDocument() {
		// Reads the cached kind, so DocumentLink, LinkToDocument and the page and report kinds are
		// not documents even though their ids start with 0101.
		switch (getContentTypeId()) {
			case SPContentTypeDocument:
			case SPContentTypePicture:
			case SPContentTypeForm:
			case SPContentTypeWiki:
				return true;
		}

		return false;
	}

	final public boolean isFolder() {
		// A raw prefix test, so 012002 ids count as folders here even though getContentTypeId
		// classifies them as Discussion.
		return stripHexPrefix(id).startsWith("0120");
	}

	final public boolean isDiscussion() {
		return getContentTypeId() == ContentTypeId.SPContentTypeDiscussion;
	}

	final public boolean isNintexWorkflowTask() {
		return stripHexPrefix(id).startsWith("0108003365C4474CAE8C42BCE396314E88E51F00EC744AD16B86432F8DDA7FC185956329");
	}

	/**
	 * Task and every kind derived from it (workflow, administrative and Nintex tasks) share 0108.
	 */
	final public boolean isTaskList() {
		return stripHexPrefix(id).startsWith("0108");
	}

	final public boolean isWorkflowVariant() {
		return stripHexPrefix(id).startsWith("0108010064E42B14ADA442C78E98D686760A8493");
	}

	final public String getTitleFieldName() {
		// Needs listTemplate set. The two meeting templates take precedence over everything else,
		// and after them documents and folders use ows_LinkFilename before the kind is consulted.
		if (listTemplate.getListTemplate() == SpListTemplate.SPListTemplateMeetingObjectives) {
			return "ows_Objective";
		}

		if (listTemplate.getListTemplate() == SpListTemplate.SPListTemplateMeetingAttendees) {
			return "ows_NameDisplay";
		}

		if (isDocument() || isFolder()) {
			return "ows_LinkFilename";
		}

		switch (getContentTypeId()) {
			case SPContentTypeAdministrativeTask:
			case SPContentTypeTask:
			case SPContentTypeWorkflowTask:
				return "ows_Title";

			case SPContentTypeAnnouncement:
			case SPContentTypeComment:
			case SPContentTypeContact:
			case SPContentTypeEvent:
			case SPContentTypeIssue:
				return "ows_Title";

			case SPContentTypeLink:
				return "ows_URL";

			case SPContentTypePost:
				return "ows_LinkTitle";

			case SPContentTypeMessage:
				return "ows_Body";

			case SPContentTypeDiscussion:
				return "ows_LinkDiscussionTitle";

			case SPContentTypeDocumentLink:
				return "ows_LinkFilename";

			case SPContentTypeExternal:
				return null;

			default:
				// Unknown and every kind not listed above land here. The loop scans fields in list
				// order and returns on the first Title, NameOrTitle or LinkFilenameNoMenu it
				// meets, so a list holding NameOrTitle before Title yields ows_NameOrTitle. If
				// none is found, the result is ows_ID.
				for (ListFieldDef f : fields) {
					String fname = f.getName();

					if (fname.equals("Title"))
						return "ows_Title";

					if (fname.equals("NameOrTitle"))
						return "ows_NameOrTitle";

					if (fname.equals("LinkFilenameNoMenu"))
						return "ows_LinkFilenameNoMenu";
				}

				return "ows_ID";
		}
	}

	final public String getBodyFieldName() {
		// For kinds other than Form and Comment, this does the same first-match scan over Notes,
		// Comments and Body, and returns null when none is present.
		switch (getContentTypeId()) {
			case SPContentTypeForm:
				return "ows_Title0";

			case SPContentTypeComment:
				return "ows_Body";

			default:
				for (ListFieldDef f : this.fields) {
					if (f.getName().equals("Notes"))
						return "ows_Notes";

					if (f.getName().equals("Comments"))
						return "ows_Comments";

					if (f.getName().equals("Body"))
						return "ows_Body";
				}

				return null;
		}
	}

	final public String getId() {
		return id;
	}

	final public void setId(String value) {
		id = value;
	}

	final public String getName() {
		return name;
	}

	final public void setName(String value) {
		name = value;
	}

	final public void setGroup(String value) {
		group = value;
	}

	final public void setDescription(String value) {
		description = value;
	}

	final public void setVersion(String value) {
		version = value;
	}

	final public String getUrl() {
		return url;
	}

	final public boolean isHidden() {
		return hidden;
	}

	final public void setHidden(boolean value) {
		hidden = value;
	}

	final public SpList getListTemplate() {
		return listTemplate;
	}

	final public void setListTemplate(SpList value) {
		listTemplate = value;
	}

	final public List<ListFieldDef> getFields() {
		return fields;
	}

	final public ListFieldDef findField(String internalName) {
		// Compares getInternalName exactly and returns the first match, or null if none matches;
		// fields must be set.
		for (ListFieldDef f : fields) {
			if (f.getInternalName().equals(internalName)) {
				return f;
			}
		}
		return null;
	}

	final public void setFields(List<ListFieldDef> value) {
		fields = value;
	}

	/**
	 * The detail view is always offered. The edit and delete entries are left out for external lists.
	 */
	protected final List<ViewItem> createDefaultMenuItems(SiteWrapper siteWrapper) {
		List<ViewItem> items = new ArrayList<ViewItem>();

		items.add(new ViewItem(siteWrapper, ItemKind.Properties, CommandType.ViewItemDetail));

		if (listTemplate.getListTemplate() != SpListTemplate.SPListTemplateExternalList) {
			items.add(new ViewItem(siteWrapper, ItemKind.Properties, CommandType.EditItem));
			items.add(new ViewItem(siteWrapper, ItemKind.Properties, CommandType.DeleteItem));
		}
		return items;
	}

	public abstract List<ViewItem> createMenuItems(SiteWrapper siteWrapper);

	public CommandType getDefaultView() {
		return null;
	}

	final public Map<String, String> getProperties() {
		return properties;
	}

	final public boolean isFieldEnabled(String internalName) {
		ListFieldDef field = findField(internalName);
		// A missing field gives false, and so does an existing field that is optional or not
		// user-editable.
		return field != null && field.isRequired() && field.isUserEditable();
	}

	final public Map<String, Object> buildFieldValues(String fullName) {
		// Only documents are pre-filled: FileLeafRef gets the full name, and NameOrTitle and Title
		// get the base name, each only when isFieldEnabled reports the matching ows_ field as
		// required and editable. Other kinds get an empty map. The keys are matched by
		// getMatchingFieldNames against getName.
		String fileBaseName = PathUtils.getFileBaseName(fullName);
		Map<String, Object> result = new HashMap<>();

		if (isDocument()) {
			if (isFieldEnabled("ows_FileLeafRef"))
				result.put("FileLeafRef", fullName);

			if (isFieldEnabled("ows_NameOrTitle"))
				result.put("NameOrTitle", fileBaseName);

			if (isFieldEnabled("ows_Title"))
				result.put("Title", fileBaseName);
		}

		return result;
	}

	final public boolean hasMatchingFields(String fullName) {
		// Treats the name as a new item and returns true when at least one required field on the
		// new form would still be empty after pre-filling.
		Map<String, Object> values = buildFieldValues(fullName);
		ArrayList<String> matchingFields = getMatchingFieldNames(null, values);

		return matchingFields.size() != 0;
	}

	final public ArrayList<String> getMatchingFieldNames(SharePointItem item, Map<String, Object> values) {
		ArrayList<String> result = new ArrayList<>();

		// With a null item, visibility follows the new form and missing values come from field
		// defaults; otherwise the edit form and the item's stored properties are used.
		boolean isNew = item == null;

		for (ListFieldDef field : this.fields) {
			if (isNew ? !field.isShowInNewForm() : !field.isShowInEditForm())
				continue;

			if (!field.isRequired() || !field.isUserEditable())
				continue;

			String internalName = field.getName();
			Object value;

			// Supplied values take precedence: the values map is keyed by getName, while the
			// stored properties are keyed by getInternalName.
			if (values.containsKey(internalName))
				value = values.get(internalName);
			else {
				if (item != null)
					value = item.getProperties().get(field.getInternalName());
				else
					value = field.getEffectiveDefaultValue();
			}

			// Collects display names in field order, so an empty result means no required editable
			// field is empty.
			if (field.isEmptyValue(value))
				result.add(field.getDisplayName());

		}

		return result;
	}

	final public boolean isCreatable() {
		// A hidden type is never creatable, whatever the subclass's isEditable returns.
		return !isHidden() && isEditable();
	}

	protected abstract boolean isEditable();

	final public List<ContentTypeAddon> getAddons() {
		return addons;
	}

	final public void setAddons(List<ContentTypeAddon> value) {
		addons = value;
	}
}
