/*
 * Wraps one search result as a URI, a path and a map of lower-case property names to string
 * values, and interprets those properties for display. The contentclass property drives
 * getItemType through TYPE_BY_CONTENT_CLASS, with a fall-back on the URI's file extension. It also
 * feeds isListItem and isListContainer, which isEmptyItem uses. getHighlightedSummary turns the
 * summary's highlight markup into bold spans. Callers fill the map through getProperties before
 * using the readers.
 */
package com.lorvotor.shareplus.field;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.lorvotor.utils.DateHelper;
import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.UriUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QueryItem {
    /**
     * Keys are lower-case because getItemType lower-cases contentclass before the lookup; the map
     * is unmodifiable and built once.
     */
    private static final Map<String, QueryItemType> TYPE_BY_CONTENT_CLASS =
            Collections.unmodifiableMap(new HashMap<String, QueryItemType>() {{
                put("sts_web", QueryItemType.SPQueryItemTypeWeb);
                put("sts_site", QueryItemType.SPQueryItemTypeWeb);
                put("sts_listitem_300", QueryItemType.SPQueryItemTypeWeb);
                put("sts_document", QueryItemType.SPQueryItemTypeWeb);
                put("sts_list_850", QueryItemType.SPQueryItemTypeListPageLibrary);
                put("sts_listitem_850", QueryItemType.SPQueryItemTypeItemPage);
                put("sts_list_documentlibrary", QueryItemType.SPQueryItemTypeListDocumentLibrary);
                put("sts_listitem_documentlibrary", QueryItemType.SPQueryItemTypeItemDocument);
                put("sts_listitem_851", QueryItemType.SPQueryItemTypeItemDocument);
                put("sts_list", QueryItemType.SPQueryItemTypeListCustom);
                put("sts_list_genericlist", QueryItemType.SPQueryItemTypeListCustom);
                put("sts_listitem", QueryItemType.SPQueryItemTypeItemCustom);
                put("sts_listitem_genericlist", QueryItemType.SPQueryItemTypeItemCustom);
                put("sts_list_links", QueryItemType.SPQueryItemTypeListLinks);
                put("sts_listitem_links", QueryItemType.SPQueryItemTypeItemLinks);
                put("sts_list_tasks", QueryItemType.SPQueryItemTypeListTasks);
                put("sts_listitem_tasks", QueryItemType.SPQueryItemTypeItemTask);
                put("sts_list_events", QueryItemType.SPQueryItemTypeListEvents);
                put("sts_listitem_events", QueryItemType.SPQueryItemTypeItemEvents);
                put("sts_list_announcements", QueryItemType.SPQueryItemTypeListAnnouncements);
                put("sts_listitem_announcements", QueryItemType.SPQueryItemTypeItemAnnouncements);
                put("sts_list_contacts", QueryItemType.SPQueryItemTypeListContacts);
                put("sts_listitem_contacts", QueryItemType.SPQueryItemTypeItemContacts);
                put("sts_list_discussionboard", QueryItemType.SPQueryItemTypeListDiscussionBoard);
                put("sts_listitem_discussionboard", QueryItemType.SPQueryItemTypeItemDiscussionBoard);
                put("sts_list_issuetracking", QueryItemType.SPQueryItemTypeListIssueTracking);
                put("sts_listitem_issuetracking", QueryItemType.SPQueryItemTypeItemIssueTracking);
                put("sts_list_gantttasks", QueryItemType.SPQueryItemTypeListGanttTasks);
                put("sts_listitem_gantttasks", QueryItemType.SPQueryItemTypeItemGanttTasks);
                put("sts_list_survey", QueryItemType.SPQueryItemTypeListSurvey);
                put("sts_listitem_survey", QueryItemType.SPQueryItemTypeItemSurvey);
                put("sts_list_picturelibrary", QueryItemType.SPQueryItemTypeListPictureLibrary);
                put("sts_listitem_picturelibrary", QueryItemType.SPQueryItemTypeItemPictureLibrary);
                put("sts_list_webpagelibrary", QueryItemType.SPQueryItemTypeListWebPageLibrary);
                put("sts_listitem_webpagelibrary", QueryItemType.SPQueryItemTypeItemWebPageLibrary);
                put("sts_list_xmlform", QueryItemType.SPQueryItemTypeListXMLForm);
                put("sts_listitem_xmlform", QueryItemType.SPQueryItemTypeItemXMLForm);
                put("sts_list_posts", QueryItemType.SPQueryItemTypeListBlogPosts);
                put("sts_listitem_posts", QueryItemType.SPQueryItemTypeItemBlogPosts);
                put("sts_list_categories", QueryItemType.SPQueryItemTypeListBlogCategories);
                put("sts_listitem_comments", QueryItemType.SPQueryItemTypeItemBlogComments);
                put("sts_list_comments", QueryItemType.SPQueryItemTypeListBlogComments);
                put("sts_listitem_categories", QueryItemType.SPQueryItemTypeItemBlogCategories);
                put("urn:content-class:spspeople", QueryItemType.SPQueryItemTypePeople);
            }});

    private URI uri;
    private String path;
    private String queryName;
    /**
     * Filled by callers through getProperties; readers look up exact lower-case keys such as
     * contentclass, write and size.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    private String getContentClass() {
        String value = properties.get("contentclass");
        // Returns an empty string rather than null so callers can apply startsWith without a null
        // check; lower-casing uses the default locale.
        return !TextUtils.isEmpty(value) ? value.toLowerCase(Locale.getDefault()) : "";
    }

    /**
     * Returns highlighted text from hit highlighted summary.
     */
    public final Spannable getHighlightedSummary() {
        // Markup: <ddd/> marks elided text and becomes "...", and each <c0>…</c0> pair marks a
        // hit. E.g. "a <c0>b</c0> c" yields "a " plain, "b" bold and " c" plain.
        String str = properties.get("hithighlightedsummary");

        if (TextUtils.isEmpty(str)) {
            return new SpannableString(FieldValues.normalizeText(str));
        }

        str = str.trim().replaceAll("<ddd/>", "...");

        int index = str.indexOf("<c0>");
        if (index < 0) {
            // Without an opening tag there is nothing to bold, so the text comes back as one plain
            // span.
            return new SpannableString(FieldValues.normalizeText(str));
        }

        SpannableStringBuilder s = new SpannableStringBuilder();
        String c0 = "<c0>";
        String c1 = "</c0>";
        int c0Length = c0.length();
        int c1Length = c1.length();

        // Each pass appends the plain text before the next <c0>, then the bold text up to </c0>,
        // then cuts str to what follows, so index and endIndex refer to the shortened string.
        while(index >= 0) {
            if (index > 0) {
                s.append(FieldValues.normalizeText(str.substring(0, index)));
            }

            int endIndex = str.indexOf(c1);

            // A missing closing tag, or one at index 0, abandons the whole summary and returns
            // empty text rather than partial output.
            if (endIndex <= 0) {
                return new SpannableString("");
            }
            else {
                // start is read before appending so the bold span covers exactly the appended
                // normalized hit text.
                int start = s.length();
                String bold = FieldValues.normalizeText(str.substring(index + c0Length, endIndex));
                s.append(bold);
                s.setSpan(new StyleSpan(Typeface.BOLD), start, start + bold.length(), 0);
                str = str.substring(endIndex + c1Length, str.length());
            }

            index = str.indexOf(c0);
        }

        // Text after the last </c0> is appended plain.
        if (str.length() > 0) {
            s.append(FieldValues.normalizeText(str.substring(0, str.length())));
        }

        return s;
    }

    private boolean isListContainer() {
        final String contentClass = getContentClass();

        // Every sts_listitem class also starts with sts_list, so the second test is what excludes
        // items.
        return contentClass.startsWith("sts_list") && !contentClass.startsWith("sts_listitem");
    }

    private boolean isListItem() {
        final String contentClass = getContentClass();

        return contentClass.startsWith("sts_listitem");
    }

    /**
     * Returns true for an item that's likely an empty item without much valuable information.
     */
    public final boolean isEmptyItem() {
        final String ext = properties.get("fileextension");
        final String sizeProperty = properties.get("size");

        // A missing or empty size counts as 0; an unparsable one becomes -1, which keeps the item
        // from counting as empty.
        int size = 0;
        if (!TextUtils.isEmpty(sizeProperty)) {
            try {
                size = Integer.parseInt(sizeProperty);
            }
            catch (NumberFormatException e) {
                Log.e("QueryItem", e.toString(), e);
                size = -1;
            }
        }

        // Empty means a list item with size 0 and no file extension; discussion board items are
        // exempt even then.
        return isListItem() && size == 0 && TextUtils.isEmpty(ext)
            && getItemType() != QueryItemType.SPQueryItemTypeItemDiscussionBoard;
    }

    /**
     * Returns the "write" property as a date.
     */
    public final Date getWriteDate() {
        String s = properties.get("write");
        if (s == null) {
            return null;
        }

        // A value without a trailing Z gets one, which in ISO 8601 marks the time as UTC before
        // DateHelper.parseIsoDate reads it.
        if (!s.endsWith("Z")) {
            s += "Z";
        }

        return DateHelper.parseIsoDate(s);
    }

    /**
     * Returns the author property.
     */
    public final String getAuthor() {
        return properties.get("author");
    }

    /**
     * Resolution order: a known contentclass is looked up in the table. An unknown but non-empty
     * contentclass falls back to the URI's extension, where aspx gives page library or page and
     * any other extension gives document library or document, chosen by isListContainer.
     * Everything else is Unknown. E.g. contentclass sts_list_custom with a URI whose extension is
     * pdf gives ListDocumentLibrary.
     */
    public final QueryItemType getItemType() {
        QueryItemType result;

        final String contentClass = getContentClass();
        if (TextUtils.isEmpty(contentClass)) {
            result = QueryItemType.SPQueryItemTypeUnknown;
        }
        else {
            final String key = contentClass.toLowerCase(Locale.getDefault());
            if (TYPE_BY_CONTENT_CLASS.containsKey(key)) {
                result = TYPE_BY_CONTENT_CLASS.get(key);
            }
            else {
                if (uri != null) {
                    final String ext = UriUtils.getFileExtension(uri.toString());
                    if (!TextUtils.isEmpty(ext)) {
                        if ("aspx".equalsIgnoreCase(ext)) {
                            result = isListContainer() ? QueryItemType.SPQueryItemTypeListPageLibrary : QueryItemType.SPQueryItemTypeItemPage;
                        }
                        else {
                            result = isListContainer() ? QueryItemType.SPQueryItemTypeListDocumentLibrary : QueryItemType.SPQueryItemTypeItemDocument;
                        }
                        // Returns at once, since an extension decides the type; without one the
                        // code falls through to Unknown.
                        return result;
                    }
                }
                result = QueryItemType.SPQueryItemTypeUnknown;
            }
        }

        return result;
    }

    /**
     * Gets the path of the item.
     */
    public final String getPath() {
        return path;
    }

    public final void setPath(String value) {
        path = value;
    }

    /**
     * Gets the URI of the item.
     */
    public final URI getUri() {
        return uri;
    }

    public final void setUri(URI value) {
        uri = value;
    }

    /**
     * Sets the name of the query.
     */
    public final void setQueryName(String value) {
        this.queryName = value;
    }

    /**
     * Gets the map of properties of the item.
     */
    public final Map<String, String> getProperties() {
        // Returns the live map, not a copy, so writes through it change what every reader above
        // sees.
        return properties;
    }
}
