/*
 * Reads a list-items reply into an ItemGroup holding SharePointItem objects and the next-page
 * position. It follows GetListItemsResult, listitems and rs:data in turn and creates one item per
 * z:row for the list given to the constructor.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListItemsParser extends XmlResponseParser<ItemGroup> {
    private SpList listInfo;

    @Override
    protected Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
        return parseListItems(parser);
    }

    public ListItemsParser(SpList listInfo) {
        this.listInfo = listInfo;
    }

    protected final ItemGroup parseListItems(XmlPullParser parser) throws XmlPullParserException {
        List<SharePointItem> items = new ArrayList<SharePointItem>();
        String position = null;

        // A missing wrapper element is not treated as an error: the reply yields an empty group
        // with a null position.
        if (!isStartTag(parser, "GetListItemsResult")
                || !isStartTag(parser, "listitems")
                || !isStartTag(parser, "rs:data")) {
            return new ItemGroup(items, position);
        }

        // Read from the rs:data element; null when the attribute is absent.
        position = (String) getAttributes(parser).get("ListItemCollectionPositionNext");
        while (isStartTag(parser, "z:row")) {
            Map<String, String> props = new HashMap<String, String>();
            props.putAll(getAttributes(parser));
            SharePointItem item = new SharePointItem();
            item.setSite(this.listInfo);
            item.setProperties(props);
            item.applyProperties();
            items.add(item);
        }

        return new ItemGroup(items, position);
    }
}
