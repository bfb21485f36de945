/*
 * Carries the settings for querying one list: the list itself, an optional context item and query
 * string, a page size, an OrderBy held in the client field, and enabled and selectable flags. Page
 * size starts at 150, and both flags start false. Builder wraps a single instance: create chooses
 * a constructor, enable and makeSelectable turn flags on, and build hands back that same instance.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.svclient.xml.OrderBy;

public class QueryOptions {

    public static class Builder {

        private QueryOptions config;

        /**
         * This variant records the context item but passes a null query.
         */
        public static Builder create(SpList list, SharePointItem context) {
            Builder builder = new Builder();
            builder.config = new QueryOptions(context, list, null);
            return builder;
        }

        public static Builder create(SpList inList) {
            Builder builder = new Builder();
            builder.config = new QueryOptions(inList);
            return builder;
        }

        /**
         * Returns the builder's own instance rather than a copy, so builder calls made after build
         * still change the object that was returned.
         */
        public final QueryOptions build() {
            return this.config;
        }

        public final Builder enable() {
            this.config.setEnabled(true);
            return this;
        }

        public final Builder makeSelectable() {
            this.config.setSelectable(true);
            return this;
        }
    }

    private SharePointItem context;
    private SpList list;
    private int pageSize = 150;
    private OrderBy client;
    private boolean enabled = false;
    private boolean selectable = false;

    /**
     * Sets only the list; every other field keeps its initializer value.
     */
    public QueryOptions(SpList inlist) {
        this.list = inlist;
    }

    private String query;

    public QueryOptions(SharePointItem context, SpList list, String query) {
        // Delegating first sets the list, then the context and query are assigned on top of the
        // defaults.
        this(list);
        this.context = context;
        this.query = query;
    }

    public final SpList getList() {
        return this.list;
    }

    public final void setList(SpList value) {
        this.list = value;
    }

    public final int getPageSize() {
        return this.pageSize;
    }

    public final OrderBy getClient() {
        return this.client;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final void setPageSize(int value) {
        this.pageSize = value;
    }

    public final SharePointItem getContext() {
        return this.context;
    }

    public final void setContext(SharePointItem value) {
        this.context = value;
    }

    public final String getQuery() {
        return this.query;
    }

    public final void setQuery(String value) {
        this.query = value;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }

    public final void setSelectable(boolean value) {
        this.selectable = value;
    }

    public final void setClient(OrderBy value) {
        this.client = value;
    }
}
