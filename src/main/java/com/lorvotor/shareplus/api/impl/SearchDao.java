/*
 * Searches the offline database with case-insensitive LIKE matches, starting from one web. It
 * walks the Webs parent links to gather that web and all its descendants, then in batches of web
 * ids matches web titles, urls and descriptions, the items of each synced list, and list titles,
 * urls and descriptions, writing each match into a results table. search fills the table for a
 * single web and returns a cursor over it, while runSearch repeats the walk for each source and
 * stores each source's results as a page in a SectionCache. Both clear the results table first and
 * mark the batch successful only after every query has run.
 */
package com.lorvotor.shareplus.api.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.SparseArray;

import com.lorvotor.shareplus.api.CursorProvider;
import com.lorvotor.shareplus.api.impl.json.JsonCodecs;
import com.lorvotor.shareplus.field.ItemFieldCollector;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.PagedResult;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.xmlparse.DbUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchDao implements CursorProvider {
    /**
     * Column names come from the ItemColumn enum so the search projection matches the item tables;
     * SEARCH_COLUMNS holds splusId, icon and title in that order.
     */
    private static final String splusIdColumn =
            ItemsDataAdapter.ItemColumn.splusId.name();
    private static final String iconColumn =
            ItemsDataAdapter.ItemColumn.iconName.name();
    private static final String titleColumn =
            ItemsDataAdapter.ItemColumn.titleToShow.name();

    private static final String[] SEARCH_COLUMNS = {
            splusIdColumn, iconColumn, titleColumn
    };

    /**
     * Number of web ids joined into each IN list per pass; 2500 descendant webs take three passes
     * of 1000, 1000 and 500.
     */
    private int batchSize = 1000;
    private final SQLiteDatabase database;

    public SearchDao(SQLiteDatabase db) {
        database = db;
    }

    @Override
    public final Cursor search(SiteLibrary siteLibrary, String queryText, int maxResults) {
        // A null site yields null instead of a cursor.
        if (siteLibrary == null) {
            return null;
        }
        SearchResultsTable resultsTable = new SearchResultsTable(database);
        // Rows from an earlier search are cleared so they do not mix with this one.
        resultsTable.clearTable();
        resultsTable.beginBatch();
        try {
            int webRowId = siteLibrary.getRowId();
            collectSearchResults(queryText, webRowId, resultsTable);
            // Marked only after every query ran; if one throws, close in finally runs without the
            // success mark.
            resultsTable.markBatchSuccessful();
            return resultsTable.queryResults(maxResults);
        } finally {
            resultsTable.close();
        }
    }

    private void collectSearchResults(String queryText, int webRowId, SearchIndexTable indexTable) {
        SparseArray<List<Integer>> siteTree = loadWebHierarchy();
        List<String> webIds = new ArrayList<>();
        collectDescendantWebIds(webRowId, siteTree, webIds);
        int totalWebs = webIds.size();
        // The root's id is passed so searchWebs leaves the starting web out of web matches; its
        // lists and items are still searched.
        String rootRowIdString = String.valueOf(webRowId);

        for (int offset = 0; offset < totalWebs; offset += batchSize) {
            List<String> webBatch = webIds.subList(offset, Math.min(offset + batchSize, totalWebs));
            // Ids are joined into the SQL text, for example 3,7,12; they come from integer row
            // ids, so only digits and commas appear.
            String webIdList = StringUtils.join(webBatch.toArray(), ",");
            Cursor webCursor = searchWebs(webIdList, queryText, rootRowIdString);
            indexTable.insertSearchRows(webCursor);
            webCursor.close();

            // Lists of the current batch are searched item by item before the list rows themselves
            // are matched.
            List<SpList> batchLists = queryListsForWebs(webIdList);
            for (SpList spList : batchLists) {
                searchListItems(spList, queryText, indexTable);
            }
            Cursor listsCursor = searchLists(webIdList, queryText);
            indexTable.insertSplusRows(listsCursor);
            listsCursor.close();
        }
    }

    private List<SpList> queryListsForWebs(String webIdList) {
        StringBuilder query = new StringBuilder();
        // Because the WHERE tests s.syncDate, rows the outer join leaves unmatched are dropped, so
        // only lists with a sync state and sync date are searched.
        query.append("SELECT l.serial, l.webRowId,s.listName IS NOT NULL, l.fields, l.contentTypes")
                .append(" FROM ")
                .append("Lists")
                .append(" as l ")
                .append(" LEFT OUTER JOIN ")
                .append("ListSyncState")
                .append(" as s ")
                .append(" ON l.name = s.listName ")
                .append(" WHERE s.syncDate IS NOT NULL")
                .append(" AND l.webRowId IN(").append(webIdList).append(")");
        Cursor listCursor = database.rawQuery(query.toString(), null);
        try {
            List<SpList> spLists = new ArrayList<>();
            while (listCursor.moveToNext()) {
                SpList spList = new SpList();
                spList.setOrderIndex(listCursor.getInt(0));
                // Only the serial, used as the order index that names the list's item table, and
                // contentTypes are read; a null contentTypes column leaves the list without
                // content types.
                String contentTypes = DbUtils.getStringColumn(listCursor, "contentTypes");
                if (contentTypes != null) {
                    spList.setContentTypes(JsonCodecs.itemsFromJson(contentTypes));
                }
                spLists.add(spList);
            }
            return spLists;
        } finally {
            listCursor.close();
        }
    }

    private void collectDescendantWebIds(
            int webRowId, SparseArray<List<Integer>> siteTree, List<String> webIds) {
        // Ids of zero or less end the recursion, so a root id of 0 gives no web ids and no
        // queries. Every web in Webs has an entry from loadWebHierarchy, empty when it has no
        // children. For webs 2 and 3 under 1 and web 4 under 2, listed in that order, starting at
        // 1 yields 1, 2, 4, 3.
        if (webRowId <= 0) return;
        webIds.add(String.valueOf(webRowId));
        List<Integer> children = siteTree.get(webRowId);
        for (Integer child : children) {
            collectDescendantWebIds(child, siteTree, webIds);
        }
    }

    private void searchListItems(SpList spList, String queryText, SearchIndexTable indexTable) {
        List<ListFieldDef> fields = ItemFieldCollector.collectFields(spList);
        // Lists without fields are skipped, so the selection and the snippet always hold at least
        // one column.
        if (fields.size() == 0) return;

        String tableName = OfflineDatabaseHelper.listTableName(spList.getOrderIndex());
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        StringBuilder selection = new StringBuilder();
        String delimiter = "";
        String[] fieldNames = new String[fields.size()];
        int fieldIndex = 0;
        for (ListFieldDef field : fields) {
            // Each field lives in a column prefixed field_, and the selection ORs one LIKE per
            // field: fields Title and Notes give field_Title LIKE ... OR field_Notes LIKE ....
            String columnName = "field_" + field.getName();
            fieldNames[fieldIndex++] = columnName;
            selection.append(delimiter)
                    .append(columnName)
                    .append(" LIKE @queryText COLLATE NOCASE ")
                    .append("ESCAPE '^'");
            delimiter = " OR ";
        }
        String query = selection.toString();
        String[] params = {likePattern(queryText)};
        // The snippet column is appended after the SEARCH_COLUMNS, so the result rows carry
        // splusId, icon, title and snippet.
        String snippetSql = buildSnippetSql(fieldNames);
        ArrayList<String> projectionList = new ArrayList<>();
        Collections.addAll(projectionList, SEARCH_COLUMNS);
        projectionList.add(snippetSql);
        String[] projection = projectionList.toArray(new String[projectionList.size()]);

        Cursor cursor = builder.query(database, projection, query, params, null, null, null);

        indexTable.insertCustomRows(cursor);
        cursor.close();
    }

    // Builds a column that concatenates every matching field, cut to 1000 characters
    private String buildSnippetSql(String[] fieldNames) {
        StringBuilder snippet = new StringBuilder();
        String delimiter = "";
        snippet.append(" SUBSTR(");
        for (String fieldName : fieldNames) {
            // For fields a and b this gives SUBSTR( CASE WHEN a LIKE ... THEN a || " " ELSE "" END
            // || CASE WHEN b ... END, 1, 1000); a NULL or non-matching field adds an empty string.
            snippet.append(delimiter)
                    .append(" CASE WHEN ")
                    .append(fieldName)
                    .append(" LIKE @queryText COLLATE NOCASE ")
                    .append("ESCAPE '^'")
                    .append(" THEN ")
                    .append(fieldName)
                    .append(" || \" \" ")
                    .append(" ELSE \"\" END ");
            delimiter = " || ";
        }
        snippet.append(", 1, 1000) AS snippet");
        return snippet.toString();
    }

    private SparseArray<List<Integer>> loadWebHierarchy() {
        // Maps each web's serial to the serials of its children; webs with a NULL parent are roots
        // and appear only as keys.
        SparseArray<List<Integer>> webTree = new SparseArray<>();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Webs");
        String[] projection = {
                "serial",
                "parentWebRowId",
                "title", "guid"
        };
        Cursor cursor = builder.query(database, projection, null, null, null, null, null);
        int rowIdColumn = cursor.getColumnIndex("serial");
        int parentRowIdColumn = cursor.getColumnIndex("parentWebRowId");
        while (cursor.moveToNext()) {
            int rowId = cursor.getInt(rowIdColumn);
            if (!cursor.isNull(parentRowIdColumn)) {
                int parentId = cursor.getInt(parentRowIdColumn);
                List<Integer> children = webTree.get(parentId);
                if (children == null) {
                    children = new ArrayList<>();
                    webTree.put(parentId, children);
                }
                children.add(rowId);
            }
            // A parent may be read after its children, so the entry is created only when absent,
            // keeping any children already collected.
            if (webTree.get(rowId) == null) {
                webTree.put(rowId, new ArrayList<Integer>());
            }
        }
        cursor.close();
        return webTree;
    }

    private Cursor searchWebs(String webIdList, String queryText, String currentWebId) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Webs");
        String[] projection = {
                "guid",
                "title",
                "url",
                buildSnippetSql(new String[]{"title", "description", "url"})
        };
        // serial <> ? leaves out the starting web itself.
        String selection = "serial IN (" + webIdList + ")" +
                " AND serial <> ?" +
                " AND (title LIKE @queryText COLLATE NOCASE ESCAPE '^'" +
                " OR url LIKE @queryText COLLATE NOCASE ESCAPE '^'" +
                " OR description LIKE @queryText COLLATE NOCASE ESCAPE '^')";
        // The snippet in the projection comes first, so @queryText takes parameter index 1 and the
        // later ? takes index 2, which is why the pattern comes before the web id.
        String[] params = {likePattern(queryText), currentWebId};
        return builder.query(database, projection, selection, params, null, null, null);
    }

    private String likePattern(String query) {
        // Wraps the escaped text in % so it matches anywhere: 50%_off becomes %50^%^_off%.
        return "%" + escapeLike(query) + "%";
    }

    // Escapes LIKE wildcards with '^', the escape character used in the queries
    private String escapeLike(String query) {
        // The caret is doubled first so the carets added for % and _ are not doubled again: a^b%
        // becomes a^^b^%.
        return query.replace("^", "^^").replace("%", "^%").replace("_", "^_");
    }

    private Cursor searchLists(String webIdList, String queryText) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Lists");
        String[] projection = {
                splusIdColumn,
                iconColumn,
                "title",
                buildSnippetSql(new String[]{"title", "description", "url"})
        };
        // Hidden lists (isHidden not 0) are never matched.
        String selection = "webRowId IN (" + webIdList + ")" +
                " AND isHidden=0" +
                " AND (title LIKE @queryText COLLATE NOCASE ESCAPE '^'" +
                " OR url LIKE @queryText COLLATE NOCASE ESCAPE '^'" +
                " OR description LIKE @queryText COLLATE NOCASE ESCAPE '^')";
        String[] params = {likePattern(queryText)};
        return builder.query(database, projection, selection, params, null, null, null);
    }

    @Override
    public final SectionCache runSearch(List<SiteSettings> sources, String queryText, int maxResults) {
        // The table is given the result limit and query text in addition to the database.
        GlobalSearchResultsTable resultsTable = new GlobalSearchResultsTable(database, maxResults, queryText);
        resultsTable.clearTable();
        SectionCache sections = new SectionCache();
        resultsTable.beginBatch();
        try {
            for (SiteSettings source : sources) {
                int siteId = source.getId();
                resultsTable.setSiteRowId(siteId);
                // The web tree for this source starts at the row id of the site library built from
                // it.
                int webRowId = SiteLibrary.fromSourceItem(source).getRowId();
                collectSearchResults(queryText, webRowId, resultsTable);
                // Each source's page is built right after its results are collected and stored in
                // the SectionCache under the source id.
                PagedResult pager = new PagedResult(
                        source.getId(), source.getTitle(),
                        resultsTable.countResults(), resultsTable.fetchResults());
                sections.putEntry(siteId, pager);
            }
            resultsTable.markBatchSuccessful();
            return sections;
        } finally {
            resultsTable.close();
        }
    }
}
