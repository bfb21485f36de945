/*
 * Holds the parameters of an item search: query text, sort, paging window and which properties to
 * return. With no setters for properties and format, every request asks for the twelve
 * DEFAULT_PROPERTIES in STRING format. startRow and rowCount default to 1 and 100 and can be
 * changed.
 */
package com.lorvotor.shareplus.field;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Items search request information
 */
public class SearchRequest {
    /**
     * A shared, unmodifiable default list; getProperties hands out this same list, so callers
     * cannot add to it.
     */
    private static final List<String> DEFAULT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
            "Title",
            "Path",
            "Description",
            "Write",
            "Rank",
            "Size",
            "HitHighlightedSummary",
            "ContentClass",
            "Author",
            "IsDocument",
            "PictureThumbnailURL",
            "FileExtension"));

    private String queryText;
    /**
     * sort is typed SiteLibrary and stays null unless set.
     */
    private SiteLibrary sort;
    private int startRow = 1;
    private int rowCount = 100;
    private List<String> properties = DEFAULT_PROPERTIES;
    private String format = "STRING";

    public final List<String> getProperties() {
        return properties;
    }

    public final String getQueryText() {
        return queryText;
    }

    public final void setQueryText(String value) {
        queryText = value;
    }

    public final SiteLibrary getSort() {
        return sort;
    }

    public final void setSort(SiteLibrary value) {
        sort = value;
    }

    public final String getFormat() {
        return format;
    }

    public final void setStartRow(int value) {
        startRow = value;
    }

    public final int getStartRow() {
        return startRow;
    }

    public final void setRowCount(int value) {
        rowCount = value;
    }

    public final int getRowCount() {
        return rowCount;
    }
}
