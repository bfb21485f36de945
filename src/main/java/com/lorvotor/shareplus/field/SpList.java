/*
 * Holds a SharePoint list's metadata: the raw property map from the server, typed values parsed
 * from it, and its fields, content types and views. The expected order is setProperties, then
 * populateFromProperties to fill the typed values and folder-creation flag, then setContentTypes,
 * which reads that flag to compute the creatable subset. The category, filled from DefaultViewUrl,
 * and the site library's category feed the list-name and web-URL derivations, and the web URL is
 * cached after its first successful computation. Content types and views given through their
 * setters get a reference back to this list.
 */
package com.lorvotor.shareplus.field;

import android.text.TextUtils;

import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.utils.DateHelper;
import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.SpIdentifiers;
import com.lorvotor.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.lorvotor.shareplus.field.SpListTemplate.*;

/**
 * Metadata for a SharePoint List
 */
public class SpList extends ColumnInfo implements ContentTypeProvider {

    /**
     * Templates counted as document libraries even when the base type is something else; see
     * isDocumentLibraryType.
     */
    private static final SpListTemplate[] documentLibraryTemplates = new SpListTemplate[]{
        SPListTemplateDocumentLibrary,
        SPListTemplatePictureLibrary,
        SPListTemplateXMLFormLibrary,
        SPListTemplateWikiPageLibrary,
        SPListTemplateReportLibrary,
        SPListTemplatePersonalDocumentLibrary,
        SPListTemplatePrivateDocumentLibrary,
        SPListTemplateAssetLibrary,
    };
    /**
     * Templates for which folder creation is enabled when the server does not say otherwise
     */
    private static final SpListTemplate[] noFolderTemplates = new SpListTemplate[]{
        SPListTemplateDiscussionBoard,
        SPListTemplateBlogPosts,
        SPListTemplateBlogComments,
        SPListTemplateBlogCategories,
        SPListTemplateExternalList,
        SPListTemplateSurvey,
    };
    /**
     * Templates for which isBrowsableTemplate is false, which blocks item creation in
     * hasCreatableContentTypes and makes computeCreatableContentTypes do nothing.
     */
    private static final SpListTemplate[] nonBrowsableTemplates = new SpListTemplate[]{
        SPListTemplateBlogCategories,
        SPListTemplateExternalList,
        SPListTemplateSurvey,
        SPListTemplateMeetingAgenda,
        SPListTemplateMeetingAttendees,
        SPListTemplateMeetingDecisions,
        SPListTemplateMeetingHomePageLibrary,
        SPListTemplateMeetingObjectives,
        SPListTemplateMeetingSeries,
        SPListTemplateMeetingTextBox,
        SPListTemplateMeetingThingsToBring,
    };
    private SiteLibrary siteLibrary;
    private String name;
    private String imageUrl;
    /**
     * isDocumentLibrary reads base type and template together; serverTemplate stays the raw string
     * and is parsed on each getListTemplate call.
     */
    private ListType baseType;
    private String serverTemplate;
    private int itemCount;
    private boolean showUser;
    private boolean hidden;
    private boolean requireCheckout;
    private boolean enableModeration;
    private boolean enableVersioning;
    private boolean enableMinorVersion;
    private boolean enableAttachments;
    /**
     * Set from the server's EnableFolderCreation value or by resolveFolderCreation;
     * computeCreatableContentTypes reads it.
     */
    private boolean folderCreationEnabled;
    /**
     * Last successfully computed web URL; while it is empty, getWebUrl computes again.
     */
    private String webUrlCache;
    /**
     * Raw properties from server
     */
    private Map<String, String> properties;
    private List<ListFieldDef> fields;
    private List<ContentType> contentTypes;
    private List<ViewInfo> views;
    private SpListStats stats;
    private ListSyncStatus syncStatus;
    /**
     * Starts empty and is replaced only by computeCreatableContentTypes; while empty,
     * hasCreatableContentTypes returns false.
     */
    private List<ContentType> creatableContentTypes = new ArrayList<ContentType>();
    private int orderIndex;
    /**
     * Mirrors the site library's row id whenever setSiteLibrary runs; setListType can overwrite it
     * afterwards.
     */
    private int listType;

    /**
     * The label comes from the internal list name through SpIdentifiers, not from the Title that
     * populateFromProperties passes to setLabel.
     */
    @Override
    public final String getLabel() {
        return SpIdentifiers.toListKey(name);
    }

    /**
     * Compares list names only; false whenever the other list has no name.
     */
    public final boolean matchesList(SpList other) {
        return (other.getName() != null && other.getName().equals(name));
    }

    /**
     * Equality is by name alone, consistent with hashCode; a list whose name is null equals no
     * list, not even itself.
     */
    @Override
    public final boolean equals(Object o) {
        boolean result = false;
        if (o instanceof SpList) {
            SpList other = ((SpList) o);
            if (other.getName() != null && other.getName().equals(this.name)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses only the name, so the name must be set before the list goes into a hash-based
     * collection.
     */
    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    public final boolean isDocumentLibrary() {
        return isDocumentLibraryType(baseType, getListTemplate());
    }

    /**
     * True when the base type is DocumentLibrary or, failing that, when the template is in
     * documentLibraryTemplates; a null template with another base type gives false.
     */
    private static boolean isDocumentLibraryType(ListType baseType, SpListTemplate template) {
        boolean result = true;
        if (baseType == ListType.DocumentLibrary) {
            return result;
        }
        if (template != null) {
            for (SpListTemplate coll : documentLibraryTemplates) {
                if (template == coll) {
                    return result;
                }
            }
        }
        result = false;
        return result;
    }

    /**
     * Only a template in noFolderTemplates turns folder creation on; a null or any other template
     * turns it off. populateFromProperties calls this only when the server sent no
     * EnableFolderCreation value.
     */
    public final void resolveFolderCreation() {
        SpListTemplate template = getListTemplate();
        for (SpListTemplate coll : noFolderTemplates) {
            if (coll == template) {
                folderCreationEnabled = true;
                return;
            }
        }
        // By default folder creation is not enabled
        folderCreationEnabled = false;
    }

    /**
     * Find content type entry
     *
     * @param ctId - string - SP content type id
     * @return content type information
     */
    public final ContentType findContentType(String ctId) {
        // The first content type whose id equals ctId wins; null when content types are unset or
        // none matches.
        if (contentTypes != null) {
            for (ContentType ci : contentTypes) {
                if (ci.getId().equals(ctId)) {
                    return ci;
                }
            }
        }
        return null;
    }

    /**
     * Find view info for the folder view
     *
     * @return view info for folder
     */
    public final ViewInfo findFolderView() {
        ViewInfo result = null;
        if (views != null && !views.isEmpty()) {
            for (ViewInfo view : views) {
                // Takes the first view that matchesContentType accepts for this fixed id string;
                // null when views are unset or none matches.
                if (view.matchesContentType("012002")) {
                    result = view;
                    break;
                }
            }
        }
        return result;
    }

    public final ViewInfo findDefaultView() {
        ViewInfo result = null;
        if (views != null && !views.isEmpty()) {
            for (ViewInfo view : views) {
                if (view.isDefault()) {
                    result = view;
                    break;
                }
            }
            // With no view flagged default, the first view stands in; null only when views is null
            // or empty.
            if (result == null) {
                result = views.get(0);
            }
        }
        return result;
    }

    /**
     * Derives the list's lowercased internal name from the default view URL by removing the site's
     * path prefix and any lists segment. Example: if the site category reduces to host/sites/a
     * after stripScheme, the prefix becomes /sites/a/; the category
     * /sites/a/Lists/Tasks/AllItems.aspx lowercases to /sites/a/lists/tasks/allitems.aspx, loses
     * the prefix to give lists/tasks/allitems.aspx, loses lists/ to give tasks/allitems.aspx, and
     * the first path token, tasks, is returned. Both categories must be set.
     */
    public final String extractListName() {

        String prefix = siteLibrary.getCategory().toLowerCase(Locale.getDefault());
        prefix = UriUtils.stripScheme(prefix);

        // Drops the host and keeps the path from its first slash; with no slash the whole string
        // stays as the prefix.
        int pos = prefix.indexOf("/");
        if (pos > -1) {
            prefix = prefix.substring(pos);
        }

        if (!prefix.endsWith("/")) {
            prefix += "/";
        }

        String name = getCategory().toLowerCase(Locale.getDefault()).replaceFirst(prefix, "");
        if (name.startsWith("lists/")) {
            name = name.replaceFirst("lists/", "");
        } else {
            name = name.replaceFirst("/lists/", "");
        }

        // One leading slash is removed so that the first split token is the name rather than an
        // empty string.
        if (name.startsWith("/")) {
            name = name.substring(1, name.length());
        }

        String[] tokens = name.split("/");
        return tokens[0];
    }

    /**
     * Expects fields to be set; returns the first field whose internal name equals the argument,
     * or null.
     */
    public final ListFieldDef findFieldByInternalName(String internalName) {
        for (ListFieldDef field : fields) {
            if (field.getInternalName().equals(internalName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Requires setProperties first. Missing or unparseable numbers fall back to 0, and booleans
     * fall back to the defaults given, so Hidden and ShowUser default to true and the other flags
     * to false.
     */
    public final void populateFromProperties() {
        // Extract well-known properties
        setLabel(properties.get("Title"));
        setCategory(properties.get("DefaultViewUrl"));
        setName(properties.get("Name"));
        setValue(descriptionFrom(properties));
        setImageUrl(properties.get("ImageUrl"));
        setBaseType(ListType.fromCode(FieldValues.parseIntOr(properties.get("BaseType"), 0)));
        setServerTemplate(properties.get("ServerTemplate"));
        setItemCount(FieldValues.parseIntOr(properties.get("ItemCount"), 0));
        setHidden(isHiddenInMap(properties));
        setShowUser(FieldValues.parseBooleanOr(properties.get("ShowUser"), true));
        setRequireCheckout(FieldValues.parseBooleanOr(properties.get("RequireCheckout"), false));
        setEnableModeration(FieldValues.parseBooleanOr(properties.get("EnableModeration"), false));
        setEnableVersioning(FieldValues.parseBooleanOr(properties.get("EnableVersioning"), false));
        setEnableMinorVersion(FieldValues.parseBooleanOr(properties.get("EnableMinorVersion"), false));
        // Document libraries always allow attachments; this line must come after the base type and
        // server template setters, because isDocumentLibrary reads both.
        setEnableAttachments(FieldValues.parseBooleanOr(properties.get("EnableAttachments"), false) || isDocumentLibrary());

        // A non-empty server value wins and goes through Boolean.parseBoolean, so anything other
        // than true, in any letter case, means false; an absent or empty value falls back to the
        // template default.
        String folderCreateOption = properties.get("EnableFolderCreation");
        if (folderCreateOption != null && folderCreateOption.length() > 0) {
            setFolderCreationEnabled(Boolean.parseBoolean(folderCreateOption));
        } else {
            resolveFolderCreation();
        }
    }

    /**
     * Each content type gets a reference back to this list. The creatable subset is recomputed
     * here, and it reads the folder-creation flag, so set that flag first.
     */
    public final void setContentTypes(List<ContentType> contentTypes) {
        this.contentTypes = contentTypes;
        if (contentTypes != null) {
            for (ContentType contentType : contentTypes) {
                contentType.setListTemplate(this);
            }
        }

        computeCreatableContentTypes();
    }

    /**
     * Each view gets this list as its site; assignViews stores views without that back-reference.
     */
    public final void setViews(List<ViewInfo> views) {
        this.views = views;
        if (views != null) {
            for (ViewInfo view : views) {
                view.setSite(this);
            }
        }
    }

    public final List<ContentType> getContentTypes() {
        return contentTypes;
    }

    public final List<ViewInfo> getViews() {
        return views;
    }

    /**
     * Unlike setViews, leaves each view's site reference as it was.
     */
    public final void assignViews(List<ViewInfo> views) {
        this.views = views;
    }

    public final List<ListFieldDef> getFields() {
        return fields;
    }

    public final void setFields(List<ListFieldDef> fields) {
        this.fields = fields;
    }

    public final SiteLibrary getSiteLibrary() {
        return siteLibrary;
    }

    public final int getListType() {
        return listType;
    }

    public final void setListType(int listType) {
        this.listType = listType;
    }

    public final void setSiteLibrary(SiteLibrary siteLibrary) {
        this.siteLibrary = siteLibrary;
        // A null library resets the list type to 0.
        this.listType = siteLibrary != null ? siteLibrary.getRowId() : 0;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setBaseType(ListType baseType) {
        this.baseType = baseType;
    }

    public final void setServerTemplate(String serverTemplate) {
        this.serverTemplate = serverTemplate;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public final void setShowUser(boolean showUser) {
        this.showUser = showUser;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * WriteSecurity 4 means no user may add or change items in the list.
     */
    public final boolean isReadOnly() {
        return properties != null && "4".equals(properties.get("WriteSecurity"));
    }

    public final boolean isRequireCheckout() {
        return requireCheckout;
    }

    public final void setRequireCheckout(boolean requireCheckout) {
        this.requireCheckout = requireCheckout;
    }

    public final void setEnableModeration(boolean enableModeration) {
        this.enableModeration = enableModeration;
    }

    public final boolean isEnableVersioning() {
        return enableVersioning;
    }

    public final void setEnableVersioning(boolean enableVersioning) {
        this.enableVersioning = enableVersioning;
    }

    public final void setEnableMinorVersion(boolean enableMinorVersion) {
        this.enableMinorVersion = enableMinorVersion;
    }

    public final void setEnableAttachments(boolean enableAttachments) {
        this.enableAttachments = enableAttachments;
    }

    public final boolean isFolderCreationEnabled() {
        return folderCreationEnabled;
    }

    public final void setFolderCreationEnabled(boolean folderCreationEnabled) {
        this.folderCreationEnabled = folderCreationEnabled;
    }

    /**
     * The web URL with one leading slash removed, e.g. /sites/a/Lists/Tasks becomes
     * sites/a/Lists/Tasks.
     */
    public final String getRelativeWebUrl() {
        String path = getWebUrl();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Returns the cached value when it is non-empty; otherwise computes it, and the computation
     * caches only on success, so a failed attempt is retried on the next call.
     */
    public final String getWebUrl() {
        String result = !TextUtils.isEmpty(webUrlCache)  ? webUrlCache :
            computeWebUrl();
        return result;
    }

    /**
     * Cuts the default view URL just after the list name, keeping its original letter case. The
     * name from extractListName is lowercase, so the search runs on a lowercased copy, starting at
     * the length of the base URL (the website URL, or its lists sub-URL when the view lies under
     * /lists/ plus the name); an occurrence of the name inside that leading stretch is skipped. An
     * empty category or a name not found gives an empty string and leaves the cache unset.
     */
    private String computeWebUrl() {
        String result = "";
        String website = (String) getProperties().get("WebFullUrl");
        String defaultViewUrl = getCategory();
        if (TextUtils.isEmpty(defaultViewUrl)) {
            return result;
        }

        // The base is the website url, or its lists sub-url when the view lies under /lists/
        String lowerViewUrl = defaultViewUrl.toLowerCase(Locale.getDefault());
        String listName = extractListName();
        String baseUrl;
        if (lowerViewUrl.contains("/lists/" + listName)) {
            baseUrl = PathUtils.joinPath(website, "lists");
        } else {
            baseUrl = website;
        }

        // Now find the list name's location after the base
        int offset = baseUrl.length();
        int pos = lowerViewUrl.indexOf(listName, offset);
        if (pos < 0) {
            return result;
        }
        result = defaultViewUrl.substring(0, pos + listName.length());
        webUrlCache = result;
        return result;
    }

    public final Map<String, String> getProperties() {
        return properties;
    }

    public final void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public final SpListTemplate getListTemplate() {
        return templateFromCode(serverTemplate);
    }

    /**
     * A null or empty code gives null without parsing, a code with no matching template gives null
     * from fromCode, and a non-numeric code makes Integer.parseInt throw NumberFormatException.
     */
    private static SpListTemplate templateFromCode(String serverTemplate) {
        SpListTemplate result = null;
        if (!TextUtils.isEmpty(serverTemplate)) {
            result = SpListTemplate.fromCode(Integer.parseInt(serverTemplate));
        }
        return result;
    }

    public final int getOrderIndex() {
        return orderIndex;
    }

    public final void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    /**
     * Loaded means fields, content types and views have all been set, even if some are empty.
     */
    public final boolean isLoaded() {
        return fields != null && contentTypes != null && views != null;
    }

    /**
     * Returns null if the stats have not been set.
     *
     * @return stats for the SpList instance. May be null
     */
    public final SpListStats getStats() {
        return stats;
    }

    public final void setStats(SpListStats stats) {
        this.stats = stats;
    }

    /**
     * Empty string when no stats are set; otherwise the stats' last-modified date formatted in
     * local time by DateHelper.
     */
    public final String getLastModifiedText() {
        return stats != null ?
            DateHelper.formatDateTimeLocal(stats.getLastModified()) :
            "";
    }

    public final boolean hasLastModifiedDate() {
        return stats != null && stats.getLastModified() != null;
    }

    public final boolean isDiscussionBoard() {
        return getListTemplate() == SPListTemplateDiscussionBoard;
    }

    /**
     * Null for an empty file name. The URI is the site root URI, then either a slash and
     * folderName or the web URL, then a slash and the file name; e.g. folder Shared Documents/A
     * and file x.docx give the root URI followed by /Shared Documents/A/x.docx. Requires a site
     * library.
     */
    public final URI buildItemUri(String folderName, String fileName) throws URISyntaxException {
        URI result = null;
        if (!TextUtils.isEmpty(fileName)) {
            StringBuilder builder = new StringBuilder();
            builder.append(siteLibrary.toRootUri().toString());
            if (folderName != null) {
                builder.append("/");
                builder.append(folderName);
            } else {
                builder.append(getWebUrl());
            }

            builder.append("/");
            builder.append(fileName);
            result = UriUtils.parseUri(builder.toString());
        }
        return result;
    }

    /**
     * True unless the template is in nonBrowsableTemplates; a null template counts as browsable.
     */
    private boolean isBrowsableTemplate() {
        boolean result = false;
        SpListTemplate checkTemplate = getListTemplate();
        for (SpListTemplate nonBrowsableTemplate : nonBrowsableTemplates) {
            if (nonBrowsableTemplate == checkTemplate) {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * This method determines if an item may be added here, i.e. if the list contains content
     * types that new items can be created from. This method will return true only if:
     * <ol>
     * <li>The parent item is null or is not a folder</li>
     * <li>The list is loaded</li>
     * <li>The list template is browsable and the list has at least one creatable
     * content type</li>
     * </ol>
     *
     * @param parent SharePointItem - the intended parent
     * @return boolean
     */
    public final boolean hasCreatableContentTypes(SharePointItem parent) {
        boolean result = false;

        if ((parent == null || !parent.isFolderType()) && isLoaded()) {
            result = isBrowsableTemplate();
            if (result) {
                result = creatableContentTypes != null && creatableContentTypes.size() > 0;
            }
        }

        return result;
    }

    public final List<ContentType> getCreatableContentTypes() {
        return creatableContentTypes;
    }

    public final ListSyncStatus getSyncStatus() {
        return syncStatus;
    }

    public final void setSyncStatus(ListSyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * When contentTypes is null or the template is not browsable, the previous creatable list is
     * left unchanged. Only creatable types qualify. A folder type also needs folder creation
     * enabled, unless it is a discussion.
     */
    private void computeCreatableContentTypes() {
        if (contentTypes == null || !isBrowsableTemplate()) {
            return;
        }

        // A new list replaces the previous one, so a list obtained earlier from
        // getCreatableContentTypes keeps the old contents.
        creatableContentTypes = new ArrayList<ContentType>();
        for (ContentType contentType : this.contentTypes) {
            if (contentType.isCreatable()) {
                if (!contentType.isFolder() || isFolderCreationEnabled() || contentType.isDiscussion()) {
                    creatableContentTypes.add(contentType);
                }
            }
        }
    }

    /**
     * Takes the category up to its last slash and appends that path to the site root URI, e.g.
     * /sites/a/Lists/Tasks/AllItems.aspx gives the root plus /sites/a/Lists/Tasks; null when there
     * is no category or no slash in it.
     */
    public final URI getParentUri() throws URISyntaxException {
        URI result = null;
        String location = getCategory();
        if (location != null) {
            int pos = location.lastIndexOf('/');
            if (pos >= 0) {
                String parentPath = location.substring(0, pos);
                result = UriUtils.appendPath(getSiteLibrary().toRootUri(), parentPath);
            }
        }
        return result;
    }

    /**
     * Uses the derived list key as the label, and needs a site library for the site's label.
     */
    @Override
    public final FavoriteItem getFavoriteItem() {
        return new FavoriteItem(
            getLabel(),
            ItemScope.SP_List,
            getLabel2(),
            getSiteLibrary().getLabel2(),
            IconResolver.getIconName(this)
        );
    }

    /**
     * Works from a raw property map with the same template and base-type rules as an instance, so
     * no SpList has to be built to choose an icon.
     */
    public static final String listIconNameFor(Map<String, String> properties) {
        SpListTemplate template = templateFromCode(properties.get("ServerTemplate"));
        ListType baseType = ListType.fromCode(FieldValues.parseIntOr(properties.get("BaseType"), 0));
        return IconResolver.getListIconName(template, isDocumentLibraryType(baseType, template));
    }

    /**
     * A missing or unparseable Hidden value counts as hidden.
     */
    public static final boolean isHiddenInMap(Map<String, String> properties) {
        return FieldValues.parseBooleanOr(properties.get("Hidden"), true);
    }

    public static final String descriptionFrom(Map<String, String> properties) {
        return properties.get("Description");
    }

}
