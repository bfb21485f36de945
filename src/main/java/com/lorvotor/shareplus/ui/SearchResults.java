/*
 * Holds one search response in a form the UI can show: its query items converted to
 * SearchResultItem objects using an Android context, plus the response's status, query text and
 * range. getErrorMessage turns the status and query into a plain-text message for empty or failed
 * searches.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ByteRange;
import com.lorvotor.shareplus.field.QueryItem;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.SearchStatus;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.model.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

public class SearchResults {

    private List<SearchResultItem> items;
    private SearchStatus status;
    private String query;
    private ByteRange filter;

    /*
     * Constructor that depends on CommandContext for Context information. 
     */
    public SearchResults(SearchResponse response, CommandContext context) {
        List<SearchResultItem> uiItems = new ArrayList<SearchResultItem>();
        List<QueryItem> coreItems = response.getItems();
        // A null or empty item list leaves items as an empty list, never null.
        if (coreItems != null && coreItems.size() > 0) {
            Context localContext = context.getContext(); 
            for (int index = 0; index < coreItems.size(); index++) {
                uiItems.add(new SearchResultItem(coreItems.get(index), localContext));
            }
        }
        
        this.items = uiItems;
        this.status = response.getStatus();
        this.query = response.getQueryText();
        this.filter = response.getRange();
    }

    public final List<SearchResultItem> getItems() {
        return this.items;
    }

    public final void setItems(List<SearchResultItem> items) {
        // Replaces the list outright, so later getItems calls return the list given here.
        this.items = items;
    }

    public final SearchStatus getStatus() {
        return this.status;
    }

    public final String getQuery() {
        return this.query;
    }

    public final ByteRange getFilter() {
        return this.filter;
    }

    public final String getErrorMessage(Resources resources) {
        String query = this.getQuery();
        SearchStatus status = this.getStatus();

        boolean hasStartedQuery = !TextUtils.isEmpty(query);
        // The cases are checked in order. An all-noise status names the query, and a no-results
        // status uses a fixed text. Any other status names the query if it is non-empty, and
        // otherwise fills in the general error text.
        CharSequence msg = status == SearchStatus.ERROR_ALL_NOISE ? 
                Html.fromHtml(resources.getString(R.string.query_noise_error, query)) :
                status == SearchStatus.ERROR_NO_RESULTS_FOUND ? Html.fromHtml(resources.getString(R.string.query_no_results))
                : hasStartedQuery ? Html.fromHtml(resources.getString(R.string.query_problem_message, query)) :
                    Html.fromHtml(resources.getString(R.string.query_problem_message, resources.getString(R.string.query_general_error)));

        // Html.fromHtml parses the markup in the string, and toString drops the styling so only
        // plain text is returned.
        return msg.toString();
    }
}
