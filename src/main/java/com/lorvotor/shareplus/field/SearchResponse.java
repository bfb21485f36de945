/*
 * Result of an item search: a SearchStatus that stays UNDEFINED until set, the query text, the
 * list of QueryItem results and a ByteRange. Items and range stay null until their setters run.
 */
package com.lorvotor.shareplus.field;

import java.util.List;

/**
 * Items search response
 */
public class SearchResponse {
    private List<QueryItem> items;
    private SearchStatus status = SearchStatus.UNDEFINED;
    private String queryText;
    private ByteRange range;

    public final SearchStatus getStatus() {
        return status;
    }

    public final void setStatus(SearchStatus value) {
        status = value;
    }

    public final String getQueryText() {
        return queryText;
    }

    public final void setQueryText(String value) {
        queryText = value;
    }

    public final void setItems(List<QueryItem> value) {
        items = value;
    }

    public final List<QueryItem> getItems() {
        return items;
    }

    public final void setRange(ByteRange value) {
        range = value;
    }

    public final ByteRange getRange() {
        return range;
    }
}
