/*
 * Gathers the fields worth showing for list items. collectFields runs collectItemFields over each
 * content type of a list and merges the results by field name. collectItemFields picks candidate
 * field names from the content type id prefix and keeps those the content type defines.
 */
package com.lorvotor.shareplus.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ItemFieldCollector {
    /**
     * No content types gives an empty list; otherwise the order follows the HashMap, not the
     * content types.
     */
    public static List<ListFieldDef> collectFields(SpList list) {
        List<ContentType> contentTypes = list.getContentTypes();
        if (contentTypes == null) {
            return new ArrayList<ListFieldDef>();
        }

        Map<String, ListFieldDef> m = new HashMap<String, ListFieldDef>();
        for (ContentType contentType : contentTypes) {
            for(ListFieldDef f : collectItemFields(contentType)) {
                // A duplicate name keeps the definition from the last content type that has it.
                m.put(f.getName(), f);
            }
        }

        return new ArrayList<ListFieldDef>(m.values());
    }

    public static List<ListFieldDef> collectItemFields(ContentType contentType) {
        List<ListFieldDef> list = new ArrayList<ListFieldDef>();
        String ctId = ContentType.stripHexPrefix(contentType.getId());

        // The branches are not exclusive: an id starting 012002 also matches 0120, so it gets the
        // file name field and both discussion fields.
        if (ctId.startsWith("0120") || ctId.startsWith("0101")) {
            addField(list, contentType, "ows_FileLeafRef");
        }

        if (ctId.startsWith("0106")) {
            addField(list, contentType, "ows_FullName");
            addField(list, contentType, "ows_FirstName");
            addField(list, contentType, "ows_Company");
        }

        if (ctId.startsWith("0107") || ctId.startsWith("012002")) {
            addField(list, contentType, "ows_LinkDiscussionTitle");
            addField(list, contentType, "ows_DiscussionTitle");
        }

        if (ctId.startsWith("0105")) {
            addField(list, contentType, "ows_URL");
        }

        addField(list, contentType, "ows_Title");
        addField(list, contentType, "ows_Notes");
        addField(list, contentType, "ows_Comments");

        return list;
    }

    private static void addField(List<ListFieldDef> list, ContentType contentType, final String name) {
        ListFieldDef field = contentType.findField(name);
        if (field != null) {
            list.add(field);
        }
    }
}
