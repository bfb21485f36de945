package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ContentTypeId;
import com.lorvotor.shareplus.field.FileProperties;
import com.lorvotor.shareplus.field.QueryItem;
import com.lorvotor.shareplus.field.QueryItemType;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListTemplate;
import com.lorvotor.shareplus.xmlparse.ContentIcons;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.UriUtils;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Retrieve icons (as drawable resource ids) for sites, lists, and all file types we support
 */
public final class IconResolver {

    /**
     * Compute the icon given an extension.
     *
     * @param context   the context used to look up the icon resource
     * @param extension the extension of the file for which to get the icon
     * @return the drawable resource id of the icon
     */
    public static int getIconForExtension(Context context, String extension) {
        // xml is shown with the xsn icon. Any normalized type t resolves to the drawable
        // "ic_item_" + t. A missing drawable falls back to the generic document icon.
        String normalized = ContentIcons.normalizeType(extension);
        String translated = normalized.equals("xml") ? ContentIcons.normalizeType("xsn") : normalized; // xml files use the xsn icon
        String iconName = itemIconName(translated);
        return resolveDrawableOrDefault(context, iconName, true);
    }

    private static String itemIconName(String normalizedType) {
        return "ic_item_" + normalizedType;
    }
    private static String listIconName(String normalizedType) {
        return "ic_list_" + normalizedType;
    }

    /**
     * Compute the icon given a specific queryItem.
     *
     * @param context   the context used to look up the icon resource
     * @param queryItem the item for which to get the icon
     * @return the drawable resource id of the icon
     */
    public static int getIconForItem(Context context, QueryItem queryItem) {
        // Checks run in this order: web, then list types (site or list icon), then empty item
        // (folder), then mapped item types (content type icon), then the URL extension, then the
        // generic icon.
        String iconName = null;
        QueryItemType itemType = queryItem.getItemType();
        if (itemType == QueryItemType.SPQueryItemTypeWeb) {
            return siteViewIconId();
        } else if (listTemplateMap.containsKey(itemType)) {
            SpListTemplate template = listTemplateMap.get(itemType);
            // List query items never use the document library fallback, because false is passed.
            return getListIconId(context, template, false);
        } else {

            if (queryItem.isEmptyItem()) {
                iconName = itemIconName(ContentIcons.getFolderIcon());
            } else if (itemTypeMap.containsKey(itemType)) {
                iconName = itemIconName(ContentIcons.getIconForContentType(itemTypeMap.get(itemType)));
            }

            if (iconName != null) {
                // This lookup does not go through resolveDrawable.
                return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            } else {
                URI uri = queryItem.getUri();
                if (uri != null) {
                    String fullUrl = uri.toString();
                    String extension = UriUtils.getFileExtension(fullUrl);
                    if (!TextUtils.isEmpty(extension)) {
                        // Only document items fall back to the generic document icon. Other item
                        // types get ic_item_generic.
                        return resolveDrawableOrDefault(context, itemIconName(ContentIcons.normalizeType(extension)), itemType == QueryItemType.SPQueryItemTypeItemDocument);
                    }
                }
            }
        }

        return R.drawable.ic_item_generic;
    }

    /**
     * Computes the appropriate icon image.
     *
     * @param context      the context used to look up the icon resource
     * @param item         the file for which to get the icon.
     * @param isLargeImage set to true to retrieve the large icon version
     * @return an integer resource for the image icon
     */
    public static int getIconForFile(Context context,
                                     SharePointItem item,
                                     boolean isLargeImage) {
        // The name comes from ContentIcons. A missing drawable falls back to the large or small
        // generic icon, picked by isLargeImage and whether the item is a document.
        String iconName = ContentIcons.getItemIconName(item, isLargeImage);
        return resolveDrawable(context, iconName, item.isDocumentType(), isLargeImage);
    }

    /**
     * Computes the appropriate icon image for the given file properties.
     *
     * @param context   the context used to look up the icon resource
     * @param losObject the object for which to get the icon.
     * @return an integer resource for the image icon
     */
    public static int getIconForSite(Context context, FileProperties losObject) {
        // The icon name is used as the drawable name, and the document flag picks the document or
        // plain fallback.
        return resolveDrawableOrDefault(context, losObject.getIconName(), losObject.isDocument());
    }

    /**
     * Computes the appropriate icon image for a list.
     *
     * @param context the context used to look up the icon resource
     * @param value   the list for which to get the icon.
     * @return an integer resource for the image icon
     */
    public static int getIconForLibrary(Context context, SpList value) {
        return resolveDrawableOrDefault(context, SpList.listIconNameFor(value.getProperties()), value.isDocumentLibrary());
    }

    private static int resolveDrawableOrDefault(Context context, String drawableName, boolean isDocument) {
        return resolveDrawable(context, drawableName, isDocument, false);
    }
    private static int resolveDrawable(Context context, String drawableName, boolean isDocument, boolean isLarge) {
        // getIdentifier returns 0 when no drawable has that name. That triggers one of four
        // generic icons, picked by size and document flag.
        int res = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        if (res == 0) {
            if (isLarge) {
                if (isDocument) {
                    res = R.drawable.ic_item_generic_document_large;
                } else {
                    res = R.drawable.ic_item_generic_large;
                }
            } else {
                if (isDocument) {
                    res = R.drawable.ic_item_generic_document;
                } else {
                    res = R.drawable.ic_item_generic;
                }
            }
        }
        return res;
    }

    /**
     * Returns the icon resource name for a list
     *
     * @param value the list for which to get the icon name
     * @return the name of the icon
     */
    public static String getIconName(SpList value) {
        // getResourceEntryName returns the bare name, such as "ic_list_generic", with no package
        // or type.
        Context ctx = AppContextHolder.getInstance().getContext();
        int res = getIconForLibrary(ctx, value);
        return ctx.getResources().getResourceEntryName(res);
    }

    public static String getListIconName(SpListTemplate template, boolean isDocumentLibrary) {
        Context ctx = AppContextHolder.getInstance().getContext();
        int res = getListIconId(ctx, template, isDocumentLibrary);
        return ctx.getResources().getResourceEntryName(res);
    }

    public static String getSiteIconName() {
        Context ctx = AppContextHolder.getInstance().getContext();
        int res = siteViewIconId();
        return ctx.getResources().getResourceEntryName(res);
    }

    private static int siteViewIconId() {
        return R.drawable.ic_site_view;
    }

    /**
     * A name that doesn't resolve gives the generic document icon.
     */
    public static int resolveDrawableId(Context context, String iconName) {
        return resolveDrawable(context, iconName, true, false);
    }

    /**
     * Gets an id of the drawable resource using its name
     * @param resourceName name of the resource
     * @return the id of the resource if found, otherwise the generic document icon
     */
    public static int getDrawableIdByName(String resourceName) {
        Context ctx = AppContextHolder.getInstance().getContext();
        return resolveDrawableId(ctx, resourceName);
    }

    /**
     * A template with a key but no drawable is logged and always gets ic_list_generic, even for
     * document libraries. A null or unmapped template falls back by isDocumentLibrary.
     */
    private static int getListIconId(Context context, SpListTemplate template, boolean isDocumentLibrary) {
        if (template != null) {
            String key = getListIconKey(template);
            if (key != null) {
                int iconId = context.getResources().getIdentifier(listIconName(key), "drawable", context.getPackageName());
                if (iconId != 0) {
                    return iconId;
                } else {
                    Log.e("IconHelper", "Resource missing, resourceName: " + key);
                    return R.drawable.ic_list_generic;
                }
            }
        }

        if (isDocumentLibrary) {
            return R.drawable.ic_list_document_library;
        } else {
            return R.drawable.ic_list_generic;
        }
    }

    /**
     * Returns null for templates that are not in listTemplateNames. SPListTemplatePageLibrary is
     * one of them.
     */
    private static String getListIconKey(SpListTemplate template) {
        return listTemplateNames.get(template);
    }

    ////////  mappings

    private static final Map<SpListTemplate, String> listTemplateNames = Collections.unmodifiableMap(new HashMap<SpListTemplate, String>() {
        {

            // Each value is a suffix for "ic_list_"; for example, Tasks resolves to ic_list_tasks.
            // A new entry needs a matching drawable, or it is logged and shown with the generic
            // list icon.
            put(SpListTemplate.SPListTemplateAnnouncements, "announcements");
            put(SpListTemplate.SPListTemplateAssetLibrary, "asset_library");
            put(SpListTemplate.SPListTemplateBlogCategories, "blog_categories");
            put(SpListTemplate.SPListTemplateBlogComments, "blog_comments");
            put(SpListTemplate.SPListTemplateBlogPosts, "blog_posts");
            put(SpListTemplate.SPListTemplateContacts, "contacts");
            put(SpListTemplate.SPListTemplateDiscussionBoard, "discussion_board");
            put(SpListTemplate.SPListTemplateDocumentLibrary, "document_library");
            put(SpListTemplate.SPListTemplateEvents, "events");
            put(SpListTemplate.SPListTemplateExternalList, "external_list");
            put(SpListTemplate.SPListTemplateGeneric, "generic");
            put(SpListTemplate.SPListTemplateIssueTracking, "issue_tracking");
            put(SpListTemplate.SPListTemplateLinks, "links");
            put(SpListTemplate.SPListTemplatePersonalDocumentLibrary, "personal_document_library");
            put(SpListTemplate.SPListTemplatePictureLibrary, "picture_library");
            put(SpListTemplate.SPListTemplatePrivateDocumentLibrary, "private_document_library");
            put(SpListTemplate.SPListTemplateProjectTasks, "project_tasks");
            put(SpListTemplate.SPListTemplateSurvey, "survey");
            put(SpListTemplate.SPListTemplateTasks, "tasks");
            put(SpListTemplate.SPListTemplateWikiPageLibrary, "wiki_page_library");
            put(SpListTemplate.SPListTemplateXMLFormLibrary, "xml_form_library");

        }
    });

    private static final Map<QueryItemType, SpListTemplate> listTemplateMap = Collections.unmodifiableMap(new HashMap<QueryItemType, SpListTemplate>() {
        {
            // Both page library types share one template. That template has no name mapping, so
            // they get ic_list_generic.
            put(QueryItemType.SPQueryItemTypeListPageLibrary, SpListTemplate.SPListTemplatePageLibrary);
            put(QueryItemType.SPQueryItemTypeListWebPageLibrary, SpListTemplate.SPListTemplatePageLibrary);
            put(QueryItemType.SPQueryItemTypeListDocumentLibrary, SpListTemplate.SPListTemplateDocumentLibrary);
            put(QueryItemType.SPQueryItemTypeListCustom, SpListTemplate.SPListTemplateGeneric);
            put(QueryItemType.SPQueryItemTypeListLinks, SpListTemplate.SPListTemplateLinks);
            put(QueryItemType.SPQueryItemTypeListTasks, SpListTemplate.SPListTemplateTasks);
            put(QueryItemType.SPQueryItemTypeListEvents, SpListTemplate.SPListTemplateEvents);
            put(QueryItemType.SPQueryItemTypeListAnnouncements, SpListTemplate.SPListTemplateAnnouncements);
            put(QueryItemType.SPQueryItemTypeListContacts, SpListTemplate.SPListTemplateContacts);
            put(QueryItemType.SPQueryItemTypeListDiscussionBoard, SpListTemplate.SPListTemplateDiscussionBoard);
            put(QueryItemType.SPQueryItemTypeListIssueTracking, SpListTemplate.SPListTemplateIssueTracking);
            put(QueryItemType.SPQueryItemTypeListGanttTasks, SpListTemplate.SPListTemplateProjectTasks);
            put(QueryItemType.SPQueryItemTypeListSurvey, SpListTemplate.SPListTemplateSurvey);
            put(QueryItemType.SPQueryItemTypeListPictureLibrary, SpListTemplate.SPListTemplatePictureLibrary);
            put(QueryItemType.SPQueryItemTypeListXMLForm, SpListTemplate.SPListTemplateXMLFormLibrary);
            put(QueryItemType.SPQueryItemTypeListBlogPosts, SpListTemplate.SPListTemplateBlogPosts);
            put(QueryItemType.SPQueryItemTypeListBlogCategories, SpListTemplate.SPListTemplateBlogCategories);
            put(QueryItemType.SPQueryItemTypeListBlogComments, SpListTemplate.SPListTemplateBlogComments);
        }
    });

    private static final Map<QueryItemType, ContentTypeId> itemTypeMap = Collections.unmodifiableMap(new HashMap<QueryItemType, ContentTypeId>() {
        {
            // Item types mapped to SPContentTypeUnknown all share whatever icon ContentIcons gives
            // that type.
            put(QueryItemType.SPQueryItemTypeItemPage, ContentTypeId.SPContentTypeUnknown);
            put(QueryItemType.SPQueryItemTypeItemCustom, ContentTypeId.SPContentTypeUnknown);
            put(QueryItemType.SPQueryItemTypeItemLinks, ContentTypeId.SPContentTypeLink);
            put(QueryItemType.SPQueryItemTypeItemTask, ContentTypeId.SPContentTypeTask);
            put(QueryItemType.SPQueryItemTypeItemAnnouncements, ContentTypeId.SPContentTypeAnnouncement);
            put(QueryItemType.SPQueryItemTypeItemEvents, ContentTypeId.SPContentTypeEvent);
            put(QueryItemType.SPQueryItemTypePeople, ContentTypeId.SPContentTypeContact);
            put(QueryItemType.SPQueryItemTypeItemContacts, ContentTypeId.SPContentTypeContact);
            put(QueryItemType.SPQueryItemTypeItemDiscussionBoard, ContentTypeId.SPContentTypeDiscussion);
            put(QueryItemType.SPQueryItemTypeItemIssueTracking, ContentTypeId.SPContentTypeIssue);
            put(QueryItemType.SPQueryItemTypeItemGanttTasks, ContentTypeId.SPContentTypeTask);
            put(QueryItemType.SPQueryItemTypeItemSurvey, ContentTypeId.SPContentTypeUnknown);
            put(QueryItemType.SPQueryItemTypeItemWebPageLibrary, ContentTypeId.SPContentTypeWiki);
            put(QueryItemType.SPQueryItemTypeItemBlogPosts, ContentTypeId.SPContentTypePost);
            put(QueryItemType.SPQueryItemTypeItemBlogCategories, ContentTypeId.SPContentTypeUnknown);
            put(QueryItemType.SPQueryItemTypeItemBlogComments, ContentTypeId.SPContentTypeComment);
        }
    });

}
