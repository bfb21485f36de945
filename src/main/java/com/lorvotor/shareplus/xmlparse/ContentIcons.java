/*
 * Picks the icon resource name for a list item; getItemIconName returns names shaped
 * "ic_item_<type>", with "_large" appended for large icons. It tries, in order, a fixed table
 * keyed by content type id, the file extension in a document link's decoded title, and then
 * resolveIconName, which uses the doc icon, the file extension, or the extension of the first
 * child's label. Types from the last two steps pass through normalizeType, so an empty type
 * becomes generic_document. Example: a large icon for an event item gives "ic_item_event_large".
 */
package com.lorvotor.shareplus.xmlparse;

import android.text.TextUtils;

import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ContentTypeId;
import com.lorvotor.shareplus.field.FolderNode2;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.UriUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class that provides access to resource identifiers for document icons.
 */
public final class ContentIcons {
	/**
	 * Several ids share a name, such as the four task types; an id not in the table yields null
	 * from getIconForContentType.
	 */
	private static final Map<ContentTypeId, String> iconNames = Collections
			.unmodifiableMap(new HashMap<ContentTypeId, String>() {
				{
					put(ContentTypeId.SPContentTypeAnnouncement, "announcement");
					put(ContentTypeId.SPContentTypeComment, "blogcomment");
					put(ContentTypeId.SPContentTypeMeetingAttendee, "contact");
					put(ContentTypeId.SPContentTypeContact, "contact");
					put(ContentTypeId.SPContentTypeDiscussion, "discussion");
					put(ContentTypeId.SPContentTypeEvent, "event");
					put(ContentTypeId.SPContentTypeIssue, "issue");
					put(ContentTypeId.SPContentTypeLink, "link");
					put(ContentTypeId.SPContentTypeMessage, "contact");
					put(ContentTypeId.SPContentTypePost, "blogpost");
					put(ContentTypeId.SPContentTypeWorkflowTask, "task");
					put(ContentTypeId.SPContentTypeAdministrativeTask, "task");
					put(ContentTypeId.SPContentTypeTask, "task");
					put(ContentTypeId.SPContentTypeNintexWorkflowTask, "task");
					put(ContentTypeId.SPContentTypeUnknown, "generic");
					put(ContentTypeId.SPContentTypeWiki, "wiki");
					put(ContentTypeId.SPContentTypeFolder, "folder");
					put(ContentTypeId.SPContentTypeDocumentSet, "folder");
					put(ContentTypeId.SPContentTypeExternal, "externallist");
				}
			});

	private static String buildIconName(String type, boolean large) {
		return "ic_item_" + type + (large ? "_large" : "");
	}

	/**
	 * Returns the raw type: "xsn" for a form whose doc icon is xml, the doc icon itself when set,
	 * and otherwise the file extension in a document library or the extension of the first child's
	 * label elsewhere; null when there are no children or the label is empty.
	 */
	private static String resolveIconName(SharePointItem item,
			ContentTypeId typeId) {
		String type;
		String icon = item.getDocIcon();
		if (typeId == ContentTypeId.SPContentTypeForm
				&& "xml".equalsIgnoreCase(icon)) {
			// Forms stored as XML use the xsn icon
			type = normalizeType("xsn");
		} else if (TextUtils.isEmpty(icon)) {
			if (item.getSite().isDocumentLibrary()) {
				type = item.getFileExtension();
			} else {
				if (item.getChildItems() == null
						|| item.getChildItems().size() <= 0) {
					type = null;
				} else {
					// The first child must be a FolderNode2, or this cast throws
					// ClassCastException.
					FolderNode2 child = (FolderNode2) item.getChildItems().get(0);
					String childTitle = child.getLabel2();
					if (TextUtils.isEmpty(childTitle)) {
						type = null;
					} else {
						type = UriUtils.getFileExtension(childTitle);
					}
				}
			}
		} else {
			type = icon;
		}
		return type;
	}

	/**
	 * Returned as is, without the ic_item_ prefix used by getItemIconName.
	 */
	public static String getFolderIcon() {
		return "folder";
	}

	public static String normalizeType(String type) {
		// Empty or null becomes "generic_document". Otherwise the type is lower-cased in the
		// root locale, so "PDF" becomes "pdf".
		return (TextUtils.isEmpty(type) ? "generic_document" : type.toLowerCase(Locale.ROOT));
	}

	public static String getItemIconName(SharePointItem item, boolean isLarge) {
		String type = getIconForType(item.getContentType(), isLarge);
		if (type != null) {
			return type;
		}

		ContentType objType = item.getContentType();
		if (objType != null) {
			ContentTypeId typeId = objType.getContentTypeId();
			String resultTypeId = null;
			if (typeId == ContentTypeId.SPContentTypeDocumentLink) {
				String linkTarget = item.getDecodedTitle();
				if (!TextUtils.isEmpty(linkTarget)) {
					resultTypeId = UriUtils
							.getFileExtension(linkTarget);
				}
			}

			// If document link has no extension, revert to other options
			if (!TextUtils.isEmpty(resultTypeId)) {
				return buildIconName(normalizeType(resultTypeId), isLarge);
			}

			resultTypeId = resolveIconName(item, typeId);

			return buildIconName(normalizeType(resultTypeId), isLarge);
		}

		// An item with no content type gets ic_item_generic_document, or its _large form.
		return buildIconName(normalizeType(null), isLarge);
	}

	public static String getItemIconName(SharePointItem item) {
		return getItemIconName(item, false);
	}

	public static String getIconForContentType(ContentTypeId typeId) {
		return iconNames.get(typeId);
	}

	/**
	 * Null for a null type or an id missing from the table, which sends getItemIconName on to its
	 * fallbacks.
	 */
	private static String getIconForType(ContentType type, boolean isLarge) {
		if (type != null) {
			ContentTypeId typeId = type.getContentTypeId();
			String knownType = getIconForContentType(typeId);

			String iconName = knownType != null ? buildIconName(knownType,
					isLarge) : null;
			return iconName;
		}

		return null;
	}
}
