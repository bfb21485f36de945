/*
 * Reads a changes-since-token reply into an ItemQuery, built step by step through
 * ItemQuery.ItemQueryBuilder. After the GetListItemChangesSinceTokenResult and listitems elements
 * are found, each Changes element goes to parseChanges, which records the change token and deleted
 * item IDs. Each rs:data element goes to parseRows, which turns its z:row elements into
 * SharePointItem objects for the list given to the constructor. An InvalidToken or Restore change
 * stops the whole parse early.
 */
package com.lorvotor.shareplus.svclient.parser;

import android.text.TextUtils;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.field.ItemQuery;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.ValueHolder;
import com.lorvotor.shareplus.svclient.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListItemChangesParser extends XmlResponseParser<ItemQuery> {
    private SpList listInfo;

    @Override
    protected Object parseDocument(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        return parseChangesResult(parser);
    }

    public ListItemChangesParser(SpList listInfo) {
        this.listInfo = listInfo;
    }

    /**
     * Item IDs must have text; an empty or missing ID makes the reply a format error.
     */
    private ValueHolder parseItemId(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        String text = getText(parser);
        if (TextUtils.isEmpty(text)) {
            throw createResponseFormatError();
        }
        return new ValueHolder(text);
    }

    // Returns false on an InvalidToken or Restore change.
    private boolean parseChanges(XmlPullParser parser, ItemQuery.ItemQueryBuilder result) throws ServiceException, XmlPullParserException {
        // LastChangeToken is stored as the builder's title.
        result.setTitle(parser.getAttributeValue(null, "LastChangeToken"));
        List<ValueHolder> deletions = new ArrayList<ValueHolder>();
        do {
            int type = nextEvent(parser);
            // Stops at the Changes end tag so the caller resumes scanning just after this element.
            if (type == XmlPullParser.END_DOCUMENT || (isEndTag(parser) && parser.getName().equals("Changes"))) {
                break;
            }
            if (isStartTagNamed(parser, "List")) {
                result.setSorted(true);
            }
            if (!isStartTagNamed(parser, "Id")) {
                continue;
            }
            String changeType = parser.getAttributeValue(null, "ChangeType");
            if (isDeleteType(changeType)) {
                deletions.add(parseItemId(parser));
            } else if (isInvalidateType(changeType)) {
                result.setShowHidden(true);
                // The deletions gathered so far are not stored, since setGroups is skipped on this
                // path.
                return false;
            }
        } while (true);
        result.setGroups(deletions);
        return true;
    }

    private boolean isDeleteType(String changeType) {
        return changeType.equals("Delete") || changeType.equals("MoveAway");
    }

    private boolean isInvalidateType(String changeType) {
        return changeType.equals("InvalidToken") || changeType.equals("Restore");
    }

    private void parseRows(XmlPullParser parser, ItemQuery.ItemQueryBuilder result)
            throws XmlPullParserException {
        // The next-page position attribute is stored as the subtitle; it is null when absent.
        result.setSubtitle(parser.getAttributeValue(null, "ListItemCollectionPositionNext"));
        List<SharePointItem> additions = new ArrayList<SharePointItem>();
        while (isStartTag(parser, "z:row")) {
            // Attributes are copied into a fresh map for each item before setProperties and
            // applyProperties run.
            Map<String, String> props = new HashMap<String, String>();
            props.putAll(getAttributes(parser));
            SharePointItem item = new SharePointItem();
            item.setSite(this.listInfo);
            item.setProperties(props);
            item.applyProperties();
            additions.add(item);
        }
        // A later rs:data element replaces the items set by an earlier one.
        result.setItems(additions);
    }

    protected final ItemQuery parseChangesResult(XmlPullParser parser) throws ServiceException, XmlPullParserException {

        // Short-circuit order matters: listitems is only looked for once
        // GetListItemChangesSinceTokenResult has been found.
        if (!isStartTag(parser, "GetListItemChangesSinceTokenResult")
                || !isStartTag(parser, "listitems")) {
            throw createResponseFormatError();
        }

        ItemQuery.ItemQueryBuilder result = ItemQuery.ItemQueryBuilder.create();
        while (nextEvent(parser) != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("Changes")) {
                if (!parseChanges(parser, result)) {
                    // A false return means the token is no longer usable, so later rs:data rows
                    // are not read and the builder is built as it stands.
                    break;
                }
            } else if (parser.getName().equals("rs:data")) {
                parseRows(parser, result);
            }
        }
        return result.build();
    }
}
