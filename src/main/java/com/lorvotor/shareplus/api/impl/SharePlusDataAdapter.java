/*
 * Implements the app's data service on top of one SQLite database, with a second database attached
 * as "confbase", storing sites, webs linked into a tree by parentWebRowId, lists, cached list
 * items and one sync-state row per synced list. Construction attaches the database, reports an
 * analytics event when it finds top-level webs that no site points at, and discards pending
 * updates left half-finished. Site, web, list and sync-state rows are read and written here with
 * raw SQL. Document and item updates, accounts, favorites, search, per-item download flags and
 * observed webs are delegated to helper stores built around the same database handle. Every public
 * method is synchronized on the adapter, and most multi-step writes run inside a database
 * transaction, so a thrown exception rolls back their database changes.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.answers.CustomEvent;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.api.ItemLookup;
import com.lorvotor.shareplus.api.ItemRepository;
import com.lorvotor.shareplus.api.ObservableStore;
import com.lorvotor.shareplus.api.QueryStore;
import com.lorvotor.shareplus.api.CursorCallback;
import com.lorvotor.shareplus.api.CursorProvider;
import com.lorvotor.shareplus.api.ConnectionProvider;
import com.lorvotor.shareplus.api.ShareRepository;
import com.lorvotor.shareplus.api.SourceRegistry;
import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.FileProperties;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.field.ValueHolder;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ResultCode;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListStats;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.ItemCounts;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.xmlparse.CrashlyticsHelper;
import com.lorvotor.shareplus.xmlparse.ContentIcons;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.shareplus.api.impl.json.JsonCodecs;
import com.lorvotor.utils.ObserverRegistry;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharePlusDataAdapter implements DataService, ItemLookup {
    /**
     * Main database handle, passed as the same object to most helper stores, so their statements
     * run inside transactions begun here when they are called on the same thread.
     */
    private final SQLiteDatabase database;
    /**
     * Item cache store, used by addToItemCache and getItemCacheCursor and also handed to the
     * recent-web store.
     */
    private final QueryStore itemCache;
    private final CacheStore fileStore;
    private final ItemRepository structureStore;
    private final ShareRepository documentQueue;
    private final SourceRegistry accountStore;
    private final ObservableStore offlineStore;
    /**
     * Content notifier built on the context's resolver and used by the favorites store.
     */
    private final CursorCallback contentResolverHelper;
    private final ConnectionProvider favoritesStore;
    private final CursorProvider cursorFactory;
    private final ObserverRegistry analytics;
    /**
     * Sync-state columns in the fixed order that readListSyncState reads by index and that
     * listColumns prefixes with an alias; inserting or reordering an entry shifts every index read
     * after it.
     */
    private static final String[] LIST_COLUMNS = {
            "listName", "syncDate", "syncToken", "nextPage",
            "listItemsCount", "listMustDownloadCount", "listDownloadErrorCount",
            "latestSyncGlobalState"
    };
    /**
     * Site columns in the order readSite reads them: serial 0, title 1, url 2, order 3,
     * authentication method 4, settings 5, account 6, root web row 7, pre-configured flag 8.
     */
    private static final String[] SITE_COLUMNS = {
            "serial", "title", "url", "[order]", "authenticationMethod", "settings", "accountId", "rootWebRowId", "isPreConfigured"
    };
    /**
     * Authentication types indexed by the ordinal stored in Sites.authenticationMethod, so
     * reordering the AuthType constants changes how every stored site is read back.
     */
    private static final AuthType[] SITE_TYPES = AuthType.values();
    private final OfflineDatabaseHelper helper;

    /**
     * Creates an instance of the SharePlusDataAdapter.
     * @param context the host context
     * @param fileManager the file manager
     * @param dbPath The path to the confbase
     * @param sqlHelper The helper for the local db
     * @param db the local database
     * @param itemCache the item Cache
     * @param crashlyticsHelper the registry notified about site changes
     */
    public SharePlusDataAdapter(
            Context context,
            CacheStore fileManager,
            String dbPath,
            OfflineDatabaseHelper sqlHelper,
            SQLiteDatabase db,
            QueryStore itemCache,
            ObserverRegistry crashlyticsHelper) {
        helper = sqlHelper;
        database = db;
        this.itemCache = itemCache;
        fileStore = fileManager;

        // The helper stores are built before attaching and repairing because repairData calls into
        // documentQueue; the item and document stores receive this adapter as their lookup.
        structureStore = new ItemsDataAdapter(this, database, fileStore);
        documentQueue = new SourceRepository(db, context, fileManager, this);
        accountStore = new SqlAccountStore(database);
        offlineStore = new RecentWebDao(database, this.itemCache);
        contentResolverHelper = new ContentNotifier(context.getContentResolver());
        favoritesStore = new SqliteFavoritesRepository(db, contentResolverHelper);
        cursorFactory = new SearchDao(db);
        analytics = crashlyticsHelper;

        // Attaching must come first: the queries that follow, and the helper stores, may name
        // tables of the attached database.
        attachDatabase(dbPath);
        // Only reports; reportOrphanWebs changes no rows.
        reportOrphanWebs();
        // Runs on each construction, so pending updates stuck in an invalid state are cleared
        // before any caller sees them.
        repairData();
    }

    /**
     * Attach the confbase database.
     * @param path The path to the db
     */
    private void attachDatabase(String path) {
        // Attaches the file at the given path under the schema name "confbase"; the path is
        // spliced into the SQL text between single quotes.
        StringBuilder sql = new StringBuilder();
        sql.append("ATTACH DATABASE '").append(path).append("' as ").append("confbase");
        database.execSQL(sql.toString());
    }

    /**
     * Look for webs stored without site.
     */
    private void reportOrphanWebs() {
        // Counts webs that have no parent, belong to no island site and are not the root web of
        // any site row, i.e. top-level webs nothing reaches.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM Webs w ")
                .append("WHERE parentWebRowId IS NULL ")
                .append("AND islandRootSiteRowId IS NULL ")
                .append("AND NOT EXISTS (")
                .append("SELECT s.serial FROM ")
                .append("Sites").append(" s")
                .append(" WHERE s.").append("rootWebRowId").append(" = w.serial)");

        Cursor cursor = database.rawQuery(sql.toString(), null);
        try {
            // count(*) always yields one row; the event is logged only for a positive count, for
            // example a count of 3 logs "OrphanWebs" with Count 3.
            if (cursor.moveToNext() && !cursor.isNull(0) && cursor.getInt(0) > 0) {
                CustomEvent event = new CustomEvent("OrphanWebs");
                event.putCustomAttribute("Count", cursor.getInt(0));
                CrashlyticsHelper.getInstance().logEvent(event);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Repairs data on the device (for example removes invalid document pending updates).
     */
    private void repairData() {
        // Pending updates are removed before unsaved sites are cleaned, so the second pass reads
        // the list left by the first.
        removeInvalidPendingUpdates();
        cleanUnsavedSites();
    }

    /**
     * Remove invalid document pending updates.
     */
    private void removeInvalidPendingUpdates() {
        // Updates still waiting for a file or for required fields when the adapter starts are
        // treated as invalid and removed.
        List<SyncItem> updates = getItemUpdatesByState(
                SyncStatus.WaitingFile, SyncStatus.WaitingForRequiredFields);
        for (SyncItem update : updates) {
            DocumentReference docRef = update.getUploadItem();
            Log.e("DataAdapter", "Found and removed invalid " +
                    "documentPendingUpdate with contentUri " + docRef.getUri());
            // An update that added a new item is rolled back as a whole pending update, looked up
            // by its local id; any other mode discards only the document update.
            if (update.getEditMode().equals(EditMode.Add)) {
                //Rollback the insert
                SyncItem listItemPendingUpdate = getPendingUpdate(update.getLocalId());
                documentQueue.discardPendingUpdate(listItemPendingUpdate);
            } else {
                documentQueue.discardDocumentUpdate(docRef, true);
            }
        }
    }

    /**
     * Deletes the item updates that the pending updates mark as obsolete.
     */
    private void cleanUnsavedSites() {
        // Deletes the item update of every pending update whose download item is flagged dirty,
        // using the download item's index as the update id.
        List<SyncItem> list = getAllPendingUpdates();
        for (SyncItem item : list) {
            // Updates without a download item are skipped.
            if (item.getDownloadItem() != null && item.getDownloadItem().isDirty()) {
                deleteItemUpdate(item.getDownloadItem().getIndex());
            }
        }
    }

    @Override
    public synchronized SiteLibrary getSiteRootWeb(SiteSettings site) {
        // The site's max-items value carries the row id of its root web: setSiteRootWeb writes it
        // there and readSite fills it from rootWebRowId.
        SiteLibrary web = getWebByRowId(site.getMaxItems());
        if (web != null) {
            // The site is attached only when the web row exists; a missing row returns null.
            web.setSourceItem(site);
        }
        return web;
    }

    /**
     * Get the SPWeb by rowId.
     * @param rowId The rowId of the SPWeb
     * @return The SPWeb
     */

    private SiteLibrary getWebByRowId(int rowId) {
        // Selects the same eight columns, in the same order, that readWeb reads by index.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
                .append("[").append("rowId").append("]")
                .append(", title, url, description, attributes")
                .append(", parentWebRowId, guid, islandRootSiteRowId")
                .append(" FROM ").append("Webs")
                .append(" WHERE ").append("[").append("rowId").append("] = :rowId");
        // SQLite numbers named parameters such as :rowId in order of appearance, so they bind from
        // the positional args array.
        Cursor cursor = database.rawQuery(sql.toString(), new String[] { String.valueOf(rowId) });
        try {
            return readFirstWeb(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Checks whether a SPWeb with the given rowId is stored.
     * @param rowId The rowId of the SPWeb
     * @return true if the SPWeb exists
     */
    private boolean webExists(int rowId) {
        StringBuilder sql = new StringBuilder();
        // Only the existence of a row matters, so only the row id is selected.
        sql.append("SELECT ").append("Webs").append(".[").append("rowId").append("]")
                .append(" FROM ").append("Webs")
                .append(" WHERE ").append("Webs").append(".[").append("rowId").append("] = :rowId");

        Cursor cursor = database.rawQuery(sql.toString(), new String[] { String.valueOf(rowId) });
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    /**
     * Get site root webs ids.
     * @return The root webs ids
     */
    private List<Integer> getSiteRootWebIds() {
        // DISTINCT collapses sites that share a root web into one id; rows without a root web are
        // excluded.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
                .append("DISTINCT ").append("rootWebRowId")
                .append(" FROM ").append("Sites")
                .append(" WHERE ").append("rootWebRowId")
                .append(" IS NOT NULL");
        Cursor cursor = database.rawQuery(sql.toString(), null);
        try {
            List<Integer> rootWebIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                rootWebIds.add(cursor.getInt(0));
            }
            return rootWebIds;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized SiteLibrary getRootWebByGuid(String guid) {
        SiteLibrary web = getWebByGuid(guid);
        if (web != null) {
            // Resolves the owning site by walking up the parent chain, see findSiteForWeb.
            web.setSourceItem(getSiteForWebRow(web));
        }
        return web;
    }

    @Override
    public synchronized SiteLibrary getWebByUrl(String url) {
        SiteLibrary web = getWebBy("url", url);
        if (web != null) {
            web.setSourceItem(getSiteForWebRow(web));
        }
        return web;
    }

    /**
     * Retrieve the SPWeb by its guid.
     * @param guid the web's guid
     * @return The SPWeb or null
     */
    private SiteLibrary getWebByGuid(String guid) {
        return getWebBy("guid", guid);
    }

    /**
     * Only the column name is spliced into the SQL; the value is bound. The callers here pass only
     * "url" or "guid".
     */
    private SiteLibrary getWebBy(String column, String value) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
                .append("serial, title, url, description, attributes, parentWebRowId, guid, islandRootSiteRowId")
                .append(" FROM ")
                .append("Webs")
                .append(" WHERE ").append(column).append(" = ?");
        Cursor cursor = database.rawQuery(sql.toString(), new String[] { value });
        try {
            return readFirstWeb(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized void saveWebs(SiteLibrary rootWeb, List<SiteLibrary> childWebs) throws DataAdapterException {
        // Nothing is written when the root web has not been saved before under its guid.
        SiteLibrary existingRootWeb = getWebByGuid(rootWeb.getGuid());
        if (existingRootWeb == null) {
            return;
        }

        // Null here means the children have never been saved; an empty list means they were saved
        // and there were none.
        List<SiteLibrary> persistedChildWebs = getChildWebs(existingRootWeb);
        List<SiteLibrary> deletedWebs = null;
        if (persistedChildWebs != null) {
            for (SiteLibrary persistedChildWeb : persistedChildWebs) {
                // Matches a stored child to an incoming one with SiteLibrary.equals; a stored
                // child with no match is queued for deletion with its subtree.
                int index = childWebs.indexOf(persistedChildWeb);
                if (index < 0) {
                    if (deletedWebs == null) {
                        deletedWebs = new ArrayList<>();
                    }
                    deletedWebs.add(persistedChildWeb);
                } else {
                    // Copying the stored row id onto the incoming web makes saveWeb update that
                    // row instead of inserting a duplicate.
                    childWebs.get(index).setRowId(persistedChildWeb.getRowId());
                }
            }
        }

        // Deletions, saves and the childWebsSaved flag commit together; a conflict thrown by
        // saveWeb ends the transaction without success and rolls back the deletions too.
        database.beginTransaction();
        try {
            if (deletedWebs != null) {
                for (SiteLibrary deletedWeb : deletedWebs) {
                    deleteWeb(deletedWeb);
                }
            }
            for (SiteLibrary web : childWebs) {
                // Every incoming child is re-parented under the stored root web's row id before
                // saving.
                web.setParentWebRowId((long) existingRootWeb.getRowId());
                // The stored children are passed as the list to match against by guid for webs
                // still without a row id.
                saveWeb(web, persistedChildWebs, null);
            }
            // Marks the root's children as saved, so later reads of its child webs return an empty
            // list rather than null when it has none.
            ContentValues values = new ContentValues();
            values.put("childWebsSaved", true);
            DbUtils.updateSingleRecord(database, "Webs", values,
                    "rowId=:rowId", new String[] { String.valueOf(existingRootWeb.getRowId()) });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes a given web and its descendants.
     * @param webToDelete The SPWeb to delete
     * @param webRootIds Root web ids
     */
    private void deleteWebTree(SiteLibrary webToDelete, List<Integer> webRootIds) {
        // Recurses into children first so the whole subtree is removed before its parent.
        List<SiteLibrary> childWebs = getChildWebs(webToDelete);
        if (childWebs != null) {
            for (SiteLibrary childWeb : childWebs) {
                // A child that is itself some site's root web is not deleted; it survives and is
                // detached below.
                if (!webRootIds.contains(childWeb.getRowId())) {
                    deleteWebTree(childWeb, webRootIds);
                }
            }
        }
        // Removes lists, items, sync states, observers and cache files of this web before its row.
        deleteWebContents(webToDelete);
        fileStore.deleteItemCache(webToDelete);

        // Children still pointing at this web, such as skipped site root webs, lose their parent
        // link and become top-level webs instead of pointing at a deleted row.
        ContentValues values = new ContentValues();
        values.putNull("parentWebRowId");

        database.update("Webs", values,
                "parentWebRowId=:parentWebRowId",
                new String[] { String.valueOf(webToDelete.getRowId()) });

        DbUtils.deleteSingleRecord(database, "Webs", "serial=:rowId",
                new String[] { String.valueOf(webToDelete.getRowId()) });
    }

    /**
     * Actually deletes the web.
     * @param webToDelete the web being deleted
     */
    private void deleteWeb(SiteLibrary webToDelete) {
        // Reads the current site root web ids once and passes them down the whole recursion.
        deleteWebTree(webToDelete, getSiteRootWebIds());
    }

    /**
     * Deletes the contents of the web - lists and list items.
     * @param web the SPWeb being deleted
     */
    private void deleteWebContents(SiteLibrary web) {
        // Items and sync states are found through a subquery on Lists, so they must be deleted
        // before the web's Lists rows at the end.
        deleteWebCacheItems(web);
        structureStore.deletePathItem(web);
        deleteWebSyncStates(web);
        offlineStore.removeObserver(web);
        database.delete("Lists", "webRowId=:webRowId",
                new String[] { String.valueOf(web.getRowId()) });
    }

    /**
     * Deletes the site list items.
     * @param web The SPWeb the lists belong to
     */
    @Override
    public synchronized void deleteWebCacheItems(SiteLibrary web) {
        // Deletes every cached item whose list belongs to the given web, matched through the
        // list's serial.
        String selection = "EXISTS (" +
                "SELECT * FROM Lists list WHERE list.webRowId=:webRowId " +
                "AND CacheItems.listRowId=list.serial)";
        database.delete("CacheItems", selection, new String[] { String.valueOf(web.getRowId()) });
    }

    /**
     * Deletes the site list sync states.
     * @param web The SPWeb the lists belong to
     */
    private void deleteWebSyncStates(SiteLibrary web) {
        // Sync-state rows are keyed by list name, so they are matched to the web's lists through
        // Lists.name.
        String selection = "EXISTS (" +
                "SELECT * FROM Lists list WHERE list.webRowId=:webRowId " +
                "AND ListSyncState.listName=list.name)";
        database.delete("ListSyncState", selection, new String[] { String.valueOf(web.getRowId()) });
    }

    /**
     * Deletes the list sync state.
     * @param list The list to clear sync info of
     */
    private void deleteListSyncState(SpList list) {
        database.delete("ListSyncState", "listName=:listName",
                new String[] { String.valueOf(list.getName()) });
    }

    /**
     * Deletes the list.
     * @param list the list to delete
     */
    private void deleteList(SpList list) {
        // Cache files, items, the structure store's flag and the sync state go before the list
        // row, whose serial and name they refer to.
        fileStore.deleteListCache(list);
        deleteListCacheItems(list);
        // The list's order index holds its Lists serial, see saveList.
        structureStore.clearFlag(list.getOrderIndex());
        deleteListSyncState(list);
        DbUtils.deleteSingleRecord(database, "Lists", "name=:name", new String[] { list.getName() });
    }

    @Override
    public synchronized void saveRootWeb(SiteLibrary rootWeb, SiteSettings site) throws DataAdapterException {
        database.beginTransaction();
        try {
            // The site check runs inside the transaction; returning here ends the transaction
            // without marking it successful, and nothing has been written yet.
            if (!hasSite(site.getId())) {
                return;
            }
            // A root web gets no parent list to match against and no island site id.
            saveWeb(rootWeb, null, null);
            // Points the site at the root web's row, in the database and on the passed object.
            setSiteRootWeb(site, rootWeb);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public synchronized void saveIslandWeb(SiteLibrary web, SiteSettings site) throws DataAdapterException {
        database.beginTransaction();
        try {
            if (!hasSite(site.getId())) {
                return;
            }
            // An island web records the site's id as islandRootSiteRowId, which findSiteForWeb
            // later uses to reach the site directly.
            saveWeb(web, null, site.getId());
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public synchronized void addObservedWeb(SiteLibrary web) {
        offlineStore.addObserver(web);
    }

    @Override
    public synchronized List<ErrorDetails> getErrorDetails(int rowId) {
        return offlineStore.getObservers(rowId);
    }

    /**
     * Finds if the web already exists by either serial or guid.
     * @param web the given web
     * @param deletedWebs The already saved webs to look in
     * @return The web saved if any
     */
    private SiteLibrary findMatchingWeb(SiteLibrary web, List<SiteLibrary> deletedWebs) {
        // A web that already has a row id is its own match; otherwise it is looked up by guid,
        // first in the given list and then in the database, and null means it is new.
        if (web.getRowId() <= 0) {
            SiteLibrary editWeb = null;
            if ((deletedWebs != null) && (deletedWebs.size() > 0)) {
                for (SiteLibrary saved : deletedWebs) {
                    if (saved.getGuid().equals(web.getGuid())) {
                        editWeb = saved;
                        break;
                    }
                }
            }
            if (editWeb == null) {
                editWeb = getWebByGuid(web.getGuid());
            }
            web = editWeb;
        }
        return web;
    }

    /**
     * Save the web definition.
     * @param webToSave The SPWeb to add
     * @param deletedWebs the already saved webs to match against
     * @param rootSiteRowId The site which the web belongs to
     * @throws DataAdapterException if an integrity error occurs
     */
    private void saveWeb(
            SiteLibrary webToSave,
            List<SiteLibrary> deletedWebs,
            Integer rootSiteRowId)
            throws DataAdapterException {
        // Resolves whether the web updates an existing row or is inserted.
        SiteLibrary editWeb = findMatchingWeb(webToSave, deletedWebs);
        ContentValues values = new ContentValues();
        values.put("title", webToSave.getLabel2());
        values.put("url", webToSave.getUrl());
        JsonCodecs.putMap(values, "attributes",
                webToSave.getProperties());
        values.put("guid", webToSave.getGuid());
        values.put("description", webToSave.getValue());
        long parentWebRowId = webToSave.getParentWebRowId();
        if (editWeb != null) {
            // The parent is only considered when the incoming web names one; a parent of 0 or less
            // leaves the stored parent untouched on update.
            if (parentWebRowId > 0) {
                long editParentWebRowId = editWeb.getParentWebRowId();
                // The parent is written when the web carried its own row id or the stored row has
                // no parent; example: stored parent 7 and incoming parent 9 throws a structure
                // conflict, while 7 and 7 writes nothing.
                if ((editWeb == webToSave) || editParentWebRowId <= 0) {
                    values.put("parentWebRowId", parentWebRowId);
                } else if (editParentWebRowId != parentWebRowId) {
                    throw new DataAdapterException(
                            ResourceStrings.getString2(
                                    R.string.site_structure_conflict_error));
                }
            }
            // The island site id is rewritten only for stored webs whose isPermissionsSet reports
            // true.
            if (editWeb.isPermissionsSet()) {
                values.put("islandRootSiteRowId", rootSiteRowId);
            }
            DbUtils.updateSingleRecord(database, "Webs", values,
                    "serial=:rowId", new String[]{
                            String.valueOf(editWeb.getRowId())});
            // The incoming object takes the matched row id so later saves of its children and
            // lists refer to it.
            webToSave.setRowId(editWeb.getRowId());
        } else {
            // A new web starts with both children flags false, so its child webs and lists read as
            // not yet saved until saveWebs or saveWebLists run.
            values.put("childWebsSaved", false);
            values.put("childListsSaved", false);
            if (parentWebRowId > 0) {
                values.put("parentWebRowId", parentWebRowId);
            } else {
                values.putNull("parentWebRowId");
            }
            values.put("islandRootSiteRowId", rootSiteRowId == null ? null : rootSiteRowId);
            // insertOrThrow raises an SQLException on a constraint failure instead of returning
            // -1; the new row id becomes the web's row id.
            int rowId = (int) database.insertOrThrow("Webs", null, values);
            webToSave.setRowId(rowId);
        }
    }

    @Override
    public synchronized void saveWebLists(SiteLibrary web, List<SpList> lists) throws DataAdapterException {
        // Lists are only saved under a web already stored under the same guid; otherwise nothing
        // happens.
        SiteLibrary editWeb = getWebByGuid(web.getGuid());
        if (editWeb == null) {
            return;
        }
        List<SpList> editLists = getListsForWeb(editWeb);
        List<SpList> listsToSave = lists;
        List<SpList> deletedLists = null;
        if (editLists != null) {
            for (SpList editList : editLists) {
                // Same matching as in saveWebs: stored lists missing from the incoming set are
                // deleted, and matched ones pass their serial, kept in the order index, to the
                // incoming list.
                int index = listsToSave.indexOf(editList);
                if (index < 0) {
                    if (deletedLists == null) {
                        deletedLists = new ArrayList<>();
                    }
                    deletedLists.add(editList);
                } else {
                    SpList listToSave = listsToSave.get(index);
                    listToSave.setOrderIndex(editList.getOrderIndex());
                }
            }
        }
        database.beginTransaction();
        try {
            if (deletedLists != null) {
                for (SpList deletedList : deletedLists) {
                    deleteList(deletedList);
                }
            }

            for (SpList list : lists) {
                // An order index of 0 means no stored list matched, so the list is inserted.
                boolean isNew = list.getOrderIndex() == 0;
                if (isNew) {
                    String name = list.getName();
                    // A new list whose name already belongs to a stored list, for example one of
                    // another web, throws a structure conflict and rolls back the whole save.
                    checkListNotExists(name);
                }
                // Structure columns (fields, content types, views) are not written here;
                // refreshList writes them.
                saveList(list, editWeb.getRowId(), isNew, false);
            }

            // Marks the web's lists as saved, so getListsForWeb returns an empty list rather than
            // null when none remain.
            ContentValues values = new ContentValues();
            values.put("childListsSaved", true);
            DbUtils.updateSingleRecord(database, "Webs", values, "rowId=:rowId",
                    new String[] { String.valueOf(editWeb.getRowId()) });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Check a list by given name is not persisted.
     * @param name list name
     */
    private void checkListNotExists(String name) throws DataAdapterException {
        if (listExists(name)) {
            throw new DataAdapterException(
                    ResourceStrings.getString2(
                            R.string.site_structure_conflict_error));
        }
    }

    @Override
    public synchronized boolean applyListSyncUpdate(
            SpList list,
            List<SharePointItem> itemsToSave,
            List<ValueHolder> itemChanges,
            String syncToken,
            String nextPage,
            boolean truncated)
            throws DataAdapterException {
        database.beginTransaction();
        try {
            // A list without a sync-state row is not synced; the method returns false without
            // writing anything.
            SpListStats stats = getListSyncState(list.getName());
            if (stats == null) {
                return false;
            }
            boolean isFirstDownload = stats.getLastModified() == null;
            boolean hasSyncToken = !TextUtils.isEmpty(syncToken);
            // Items are rescanned on conflict when the response was truncated, or on the first
            // download when a sync token came back; example: no previous sync date and a token
            // "t1" gives true.
            boolean rescanOnConflict = truncated || (isFirstDownload && hasSyncToken);
            structureStore.syncSite(list, itemsToSave, itemChanges, rescanOnConflict);
            // The sync date is stamped only when there is no next page, so a paged download is
            // marked done on its last page.
            if (TextUtils.isEmpty(nextPage)) {
                stats.setLastModified(new Date());
            }
            // A null token keeps the stored one; the next page is always overwritten, so null
            // clears it.
            if (syncToken != null) {
                stats.setDefaultViewUrl(syncToken);
            }
            stats.setImageUrl(nextPage);
            // The three counters are recomputed from the stored items after the sync, not adjusted
            // by deltas.
            ItemCounts count = structureStore.getItemSet(list);
            stats.setItemCount(count.getTotalCount());
            stats.setFolderCount(count.getReadCount());
            stats.setErrorCount(count.getErrorCount());
            stats.setStatus(ResultCode.Success);
            saveListSyncState(stats, false);
            // The caller's list object gets the updated stats, which are also written back to its
            // row.
            list.setStats(stats);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    public synchronized void saveListItems(
            SpList list, List<SharePointItem> items, SharePointItem parent) {
        database.beginTransaction();
        // A null parent means the list's root folder, resolved below from the list's relative web
        // url.
        String path = parent != null ? parent.getFileNameFromRef() : null;
        try {
            // Replaces the folder's cached items: old rows are deleted and the given items
            // inserted in the same transaction.
            deleteListCacheItemsInFolder(list, path);
            for (SharePointItem item : items) {
                saveCacheItem(list, item);
            }
            ContentValues values = new ContentValues();
            // Marks the list's items as saved, so getCachedItems returns an empty list rather than
            // null for an empty folder.
            values.put("childItemsSaved", true);
            DbUtils.updateSingleRecord(database, "Lists", values,
                    "rowId=:rowId", new String[] { String.valueOf(
                            list.getOrderIndex()) });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes all items in the given list.
     * @param list The list to delete items from
     */
    private void deleteListCacheItems(SpList list) {
        // Removes every cached item of the list, in every folder.
        String listRowId = String.valueOf(list.getOrderIndex());
        database.delete("CacheItems", "listRowId=:listRowId",
                new String[]{listRowId});
    }

    /**
     * Deletes the list items within a given folder.
     * @param list The list to delete items from
     * @param folderToRemovePath the folder to delete
     */
    private void deleteListCacheItemsInFolder(SpList list, String folderToRemovePath) {
        String selection = "listRowId=:listRowId AND folder=:folderPath";
        String[] selectionArgs;
        String listRowId = String.valueOf(list.getOrderIndex());
        if (folderToRemovePath != null) {
            selectionArgs = new String[] { listRowId, folderToRemovePath };
        } else {
            // Properties are applied to the list first so its relative web url, the root folder
            // path, is available.
            list.populateFromProperties();
            selectionArgs = new String[] { listRowId, list.getRelativeWebUrl() };
        }
        database.delete("CacheItems", selection, selectionArgs);
    }

    /**
     * Saves a list item in the DB.
     * @param item The SharePointItem to add
     * @param list The list the items belongs to
     */

    private void saveCacheItem(SpList list, SharePointItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getItemId());
        values.put("title", item.getTitle());
        // Only the icon name is stored; ContentIcons picks it from the item.
        values.put("iconName", ContentIcons.getItemIconName(item));
        values.put("isDocument", item.isDocumentType());
        values.put("modifiedDate", DbUtils.formatDate(item.getModified()));
        values.put("fileName", item.getFileName());
        values.put("description", item.getValue());
        values.put("isFolder", item.isFolder());
        values.put("folder", item.getFolderPath());
        values.put("listRowId", list.getOrderIndex());
        // The full property map is kept as JSON in attributes; readItem rebuilds the item from it.
        JsonCodecs.putMap(values, "attributes", item.getProperties());
        int rowId = (int)database.insertOrThrow("CacheItems", null, values);

        // The new CacheItems row id becomes the item's sort index.
        item.setSortIndex(rowId);
    }

    /**
     * Creates a list in the DB.
     * @param list The list to save
     * @param webRowId The web the list belongs to
     * @param isInsert Indicates if insert or update data
     * @param saveStructure indicates if save views/fields
     */
    private void saveList(SpList list, int webRowId, boolean isInsert, boolean saveStructure) {
        ContentValues values = new ContentValues();
        // The list's label is stored as splusId and its getLabel2 value as the title.
        values.put("splusId", list.getLabel());
        values.put("name", list.getName());
        values.put("title", list.getLabel2());
        values.put("url", list.getWebUrl());
        // childItemsSaved is only reset on insert; an update keeps the flag as it was.
        if (isInsert) {
            values.put("childItemsSaved", false);
        }
        JsonCodecs.putMap(values, "attributes",
                list.getProperties());
        values.put("iconName", SpList.listIconNameFor(list.getProperties()));
        values.put("isHidden", list.isHidden());
        values.put("webRowId", webRowId);
        values.put("description", list.getValue());
        // Fields, content types and views are written only when asked, so a plain update leaves
        // the stored structure as it was.
        if (saveStructure) {
            values.put("contentTypes", JsonCodecs.itemsToJson(list.getContentTypes()));
            values.put("fields", JsonCodecs.fieldsToJson(list.getFields()));
            values.put("views", JsonCodecs.viewsToJson(list.getViews()));
        }
        if (isInsert) {
            int rowId = (int) database.insertOrThrow("Lists", null, values);
            // The new serial becomes the list's order index, which other methods use as its row
            // id.
            list.setOrderIndex(rowId);
        } else {
            // Updates match by name, so list names act as the key for existing rows.
            DbUtils.updateSingleRecord(database, "Lists", values,
                    "name = :name", new String[] { list.getName() });
        }
    }

    @Override
    public synchronized boolean refreshList(SpList list) {
        boolean needsSync = false;

        // The list's type field carries its web's row id here, as readListWithWeb sets it when no
        // web object is given.
        int webRowId = list.getListType();
        if (webExists(webRowId)) {
            String listName = list.getName();
            // Lists not yet stored are not refreshed, and the method then returns false.
            Integer editListRowId = getListSerial(listName);
            if (editListRowId != null) {
                list.setOrderIndex(editListRowId);
                // When the list is synced and the structure store's flag is set for its serial,
                // the list's other columns are still updated but its structure columns are left as
                // stored.
                if (listSyncStateExists(listName)
                        && structureStore.isFlagSet(editListRowId)) {
                    // The list can't be modified since it has
                    // items saved and being synched
                    Log.e("DataAdapter",
                            "Won't modify list " + listName + " "
                                    + "metadata since it has offline " +
                                    "support with items already saved.");
                } else {
                    needsSync = true;
                }
                saveList(list, webRowId, false, needsSync);
                // Returns true whenever the web and the list are both stored, whether or not the
                // structure was written.
                needsSync = true;
            }
        }
        return needsSync;
    }

    /**
     * Checks if a ListSyncState exists for a given list name.
     * @param listName name of the list to check
     * @return true if the ListSyncState exists
     */
    private boolean listSyncStateExists(String listName) {
        return getListSyncState(listName) != null;
    }

    /**
     * Look up a list serial via its name.
     * @param listName the list name
     * @return the list serial or null
     */
    public synchronized Integer getListSerial(String listName) {
        // Names are matched exactly; null is returned when no row has the name.
        Cursor cursor = database.query("Lists",
                new String[] { "serial" }, "name = :name",
                new String[] { listName }, null, null, null);
        try {
            return cursor.moveToNext()
                    ? cursor.getInt(0)
                    : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized SpList findList(SiteLibrary web, String listName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        // The first eleven columns come from listColumns; the structure columns follow and
        // readListWithWeb reads them by name.
        SQLiteQueryBuilder.appendColumns(sql, listColumns("l", "s"));
        sql.append(", l.fields, l.contentTypes, l.views")
                .append(" FROM ").append("Lists").append(" as l ")
                .append(" LEFT OUTER JOIN ").append("ListSyncState")
                .append(" as s ")
                .append(" ON l.name = s.listName ")
                .append(" WHERE l.name = :name");

        Cursor cursor = database.rawQuery(sql.toString(), new String[] { listName });
        try {
            return cursor.moveToNext()
                    ? readListWithWeb(web, cursor)
                    : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the list columns by combining the list and sync state tables.
     * @param listAlias The alias for the Lists table
     * @param syncStateAlias The alias for the ListSyncState table
     * @return The list columns
     */
    private String[] listColumns(String listAlias, String syncStateAlias) {
        // Builds the eleven columns readListWithWeb reads by index; example with aliases l and s:
        // l.serial, l.webRowId, l.attributes, s.listName IS NOT NULL, s.syncDate, and so on.
        List<String> listColumns = new ArrayList<>();
        listColumns.add(listAlias + "." + "serial");
        listColumns.add(listAlias + "." + "webRowId");
        listColumns.add(listAlias + "." + "attributes");
        for (String column : LIST_COLUMNS) {
            String value = column;
            // listName is turned into a 0 or 1 test, so column 3 reports whether a sync-state row
            // joined.
            if (value.equalsIgnoreCase("listName")) {
                value += " IS NOT NULL";
            }
            value = syncStateAlias + "." + value;
            listColumns.add(value);
        }
        return listColumns.toArray(new String[] { });
    }

    @Override
    public synchronized SpList findSite(String listName) {
        // With no web object the list records its web row id, which is then used to load and
        // attach the web.
        SpList list = findList((SiteLibrary) null, listName);
        if (list != null) {
            SiteLibrary web = getWebByRowId(list.getListType());
            list.setSiteLibrary(web);
            // The web is also linked to its owning site.
            web.setSourceItem(getSiteForWebRow(web));
            return list;
        }
        return null;
    }

    @Override
    public synchronized List<SpList> getListsForWeb(SiteLibrary web) {
        // Unsaved webs, with row id 0 or less, are resolved by guid; null is returned if that
        // fails.
        int webRowId = web.getRowId();
        if (webRowId <= 0) {
            SiteLibrary editSite = getWebByGuid(web.getGuid());
            if (editSite == null) {
                return null;
            }
            webRowId = editSite.getRowId();
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        SQLiteQueryBuilder.appendColumns(sql, listColumns("l", "s"));
        sql.append(" FROM ").append("Lists")
                .append(" as l ")
                .append(" LEFT OUTER JOIN ").append("ListSyncState")
                .append(" as s ")
                .append(" ON l.name = s.listName ")
                .append(" WHERE ").append("l.webRowId = :webRowId");

        Cursor cursor = database.rawQuery(sql.toString(), new String[] {
                String.valueOf(webRowId) });
        try {
            // Before the first move, isAfterLast is true only for an empty result; null then means
            // the lists were never saved, an empty list that they were saved and there are none.
            if (cursor.isAfterLast()) {
                return childListsSaved(webRowId) ? new ArrayList<SpList>() : null;
            }
            List<SpList> lists = new ArrayList<>();
            while (cursor.moveToNext()) {
                SpList list = readListWithWeb(web, cursor);
                lists.add(list);
            }
            return lists;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized SharePointItem getCacheItem(SpList list, String id) {
        // Item lookup is delegated to the structure store; findCachedItem reads the CacheItems
        // table instead.
        return structureStore.findItem(list, id);
    }

    @Override
    public synchronized ItemGroup queryItems(QueryOptions query) throws DataAdapterException {
        return structureStore.loadSite(query);
    }

    @Override
    public synchronized List<FileProperties> getCachedItems(String listName, SharePointItem folder) {
        // Loads the list with its web and site; null is returned when no list has that name.
        SpList list = findSite(listName);
        if (list == null) {
            return null;
        }
        int listRowId = list.getOrderIndex();
        String folderPath = folder != null ? folder.getFileNameFromRef() : null;
        if (listRowId <= 0) {
            return null;
        }
        String sql = "SELECT i.serial, i.id, i.title, i.iconName, i.isDocument, i.modifiedDate, i.fileName, "
                + "i.description, i.isFolder, l.name FROM CacheItems i INNER JOIN Lists l ON l.serial = i.listRowId "
                + "WHERE listRowId = :listRowId AND i.folder = :folderPath";
        String rowIdArg = String.valueOf(listRowId);
        String[] selectionArgs;
        // A null folder means the list root, resolved from the list's relative web url as in
        // deleteListCacheItemsInFolder.
        if (folderPath != null) {
            selectionArgs = new String[] { rowIdArg, String.valueOf(folderPath) };
        } else {
            list.populateFromProperties();
            selectionArgs = new String[] { rowIdArg, list.getRelativeWebUrl() };
        }
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        try {
            // Empty results are split as in getListsForWeb: an empty list when the list's items
            // were saved, null when they never were.
            if (cursor.isAfterLast()) {
                return childItemsSaved(listRowId) ? new ArrayList<FileProperties>() : null;
            }
            List<FileProperties> items = new ArrayList<>();
            while (cursor.moveToNext()) {
                items.add(readCachedItemInfo(cursor));
            }
            return items;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized SharePointItem findCachedItem(SpList list, String id) {
        // Only stored lists, with a positive serial, are searched.
        int listRowId = list.getOrderIndex();
        if (listRowId > 0) {
            String sql = "SELECT serial, attributes FROM CacheItems WHERE listRowId = :listRowId AND id = :itemId";
            Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(listRowId), String.valueOf(id) });
            try {
                // Reads only the first matching row; with no match the method falls through to
                // null.
                if (!cursor.isAfterLast()) {
                    cursor.moveToNext();
                    return readItem(list, cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public synchronized void addToItemCache(SharePointItem item) {
        itemCache.setFilter(item);
    }

    @Override
    public synchronized Cursor getItemCacheCursor() {
        return itemCache.queryAll();
    }

    /**
     * Checks whether a list with the given name is stored.
     * @param listName the list name
     * @return true if the list exists
     */
    private boolean listExists(String listName) {
        return getListSerial(listName) != null;
    }

    /**
     * Reads a flag from the first column of the first row and closes the cursor.
     * @param cursor the cursor to read
     * @return true if the flag is set
     */
    private boolean readFlag(Cursor cursor) {
        // Closes the cursor it receives; a missing row reads as false, and any non-zero value as
        // true.
        try {
            return cursor.moveToNext() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    private boolean childWebsSaved(int webRowId) {
        return readFlag(database.query("Webs", new String[] { "childWebsSaved" }, "rowId=:webRowId",
                new String[] { String.valueOf(webRowId) }, null, null, null));
    }

    private boolean childListsSaved(int webRowId) {
        return readFlag(database.query("Webs", new String[] { "childListsSaved" }, "rowId=:webRowId",
                new String[] { String.valueOf(webRowId) }, null, null, null));
    }

    private boolean childItemsSaved(int listRowId) {
        return readFlag(database.query("Lists", new String[] { "childItemsSaved" }, "rowId=:listRowId",
                new String[] { String.valueOf(listRowId) }, null, null, null));
    }

    @Override
    public synchronized List<SiteSettings> getPrimarySites() {
        List<SiteSettings> sites = new ArrayList<>();
        // Sites are split on isMySite: this method keeps those where it is false,
        // getSecondarySites those where it is true.
        for (SiteSettings site : getAllSites()) {
            if (!site.isMySite()) {
                sites.add(site);
            }
        }
        return sites;
    }

    @Override
    public synchronized List<SiteSettings> getSecondarySites() {
        List<SiteSettings> sites = new ArrayList<>();
        for (SiteSettings site : getAllSites()) {
            if (site.isMySite()) {
                sites.add(site);
            }
        }
        return sites;
    }

    @Override
    public synchronized List<SiteSettings> getAllSites() {
        // Sites are returned sorted by their [order] column; the brackets quote the reserved word.
        String sql = SQLiteQueryBuilder.buildQueryString(false, "Sites", SITE_COLUMNS, null, null, null, "[order]", null);
        Cursor cursor = database.rawQuery(sql, null);
        try {
            List<SiteSettings> sites = new ArrayList<>();
            while (cursor.moveToNext()) {
                sites.add(readSite(cursor));
            }
            return sites;
        } finally {
            cursor.close();
        }
    }

    /**
     * Finds the site a web belongs to, walking up the parent webs.
     * @param web the web
     * @param rootWebIds the site root web ids
     * @return the site
     */
    private SiteSettings findSiteForWeb(SiteLibrary web, List<Integer> rootWebIds) {
        // When isPermissionsSet is true the permission level is used as a site serial and loaded
        // directly.
        if (web.isPermissionsSet()) {
            return getSite(web.getPermissionLevel());
        }
        // A web that is a site's root web is resolved through the site row that points at it.
        if (rootWebIds.contains(web.getRowId())) {
            return querySite("rootWebRowId = :webRowId", new String[] { String.valueOf(web.getRowId()) });
        }
        // Otherwise the walk moves to the parent row; example: web 12 with parent 5, where 5 is a
        // site's root web, returns that site after one step.
        return findSiteForWeb(getWebByRowId((int) web.getParentWebRowId()), rootWebIds);
    }

    private SiteSettings getSiteForWebRow(SiteLibrary web) {
        return findSiteForWeb(web, getSiteRootWebIds());
    }

    @Override
    public synchronized SiteSettings findSiteForUri(URI uri) {
        List<SiteSettings> sites = getAllSites();
        // Tracks the longest url seen so far; example: two sites whose urls of 20 and 31
        // characters both contain the uri gives the 31-character site.
        int longestMatch = 0;
        SiteSettings bestSite = null;
        // The site with the longest url containing the uri wins
        for (SiteSettings site : sites) {
            URI siteUri = site.getSiteUri();
            // Sites whose base does not contain the uri are ignored, so null is returned when none
            // does.
            if (UriUtils.isUnderBase(uri, siteUri)) {
                String siteUrl = siteUri.toString();
                if (siteUrl.length() > longestMatch) {
                    longestMatch = siteUrl.length();
                    bestSite = site;
                }
            }
        }
        return bestSite;
    }

    private SiteSettings readSite(Cursor cursor) {
        SiteSettings site = new SiteSettings();
        site.setId(cursor.getInt(0));
        site.setTitle(cursor.getString(1));
        site.setSiteUrl(cursor.getString(2));
        // The [order] column is carried in the site's request timeout field, and siteValues writes
        // it back from there.
        site.setRequestTimeout(cursor.getInt(3));
        // The stored ordinal indexes SITE_TYPES directly.
        site.setScope(SITE_TYPES[cursor.getInt(4)]);
        site.setProperties(parseProperties(cursor.getString(5)));
        int accountId = cursor.getInt(6);
        // An account id of 0 or less leaves the site without an account.
        if (accountId > 0) {
            site.setAccount(getAccount(accountId));
        }
        // The root web row id goes into max items, which getSiteRootWeb reads back.
        site.setMaxItems(cursor.getInt(7));
        // Only a stored 1 marks the site as pre-configured; any other value reads as false.
        site.setMySiteFlag(cursor.getInt(8) == 1);
        return site;
    }

    private ContentValues siteValues(SiteSettings site) {
        ContentValues values = new ContentValues();
        values.put("title", site.getTitle());
        values.put("url", site.getSiteUrl());
        // Mirrors readSite: order from the request timeout field, authentication as the enum
        // ordinal.
        values.put("[order]", site.getRequestTimeout());
        values.put("authenticationMethod", site.getScope().ordinal());
        // The account's sort order is stored as the site's account id, so the site must carry an
        // account.
        values.put("accountId", site.getAccount().getSortOrder());
        values.put("isPreConfigured", site.isMySiteFlag() ? 1 : 0);
        // rootWebRowId is not among these values; setSiteRootWeb sets it, so an update keeps it.
        putProperties(values, "settings", site.getProperties());
        return values;
    }

    @Override
    public synchronized void addSite(SiteSettings site) {
        ContentValues values = siteValues(site);
        // The new row id becomes the site's id.
        site.setId((int) database.insertOrThrow("Sites", null, values));
        // The new site is published on the observer registry passed to the constructor; deleteSite
        // publishes the same topic.
        analytics.publish("SharePlus::Site", site);
    }

    @Override
    public synchronized void updateSite(SiteSettings site) {
        ContentValues values = siteValues(site);
        database.update("Sites", values, "serial = :rowId", new String[] { String.valueOf(site.getId()) });
    }

    @Override
    public synchronized void deleteSite(int siteRowId) {
        database.beginTransaction();
        try {
            // A missing site still commits the empty transaction and returns quietly.
            SiteSettings site = getSite(siteRowId);
            if (site != null) {
                // The root web is read before the site row is deleted, because afterwards the
                // site's maxItems is the only record of it.
                SiteLibrary rootWeb = getSiteRootWeb(site);
                database.delete("Sites", "serial=:rowId", new String[] { String.valueOf(site.getId()) });
                if (rootWeb != null) {
                    // After the site row is gone, its root web is deleted only if no remaining
                    // site uses it; a web shared by two sites survives the first deletion.
                    deleteRootWebIfUnused(rootWeb);
                }
                // Webs whose islandRootSiteRowId is this site are removed with their subtrees.
                deleteIslandWebs(siteRowId);
                analytics.publish("SharePlus::Site", site);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the island webs of a site.
     * @param siteRowId the site serial
     */
    private void deleteIslandWebs(int siteRowId) {
        // Every matching web is read and deleted with its whole tree.
        Cursor cursor = database.query("Webs",
                new String[] { "serial", "title", "url", "description", "attributes", "parentWebRowId", "guid",
                        "childWebsSaved", "childListsSaved", "islandRootSiteRowId" }, "islandRootSiteRowId=:siteRowId",
                new String[] { String.valueOf(siteRowId) }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                deleteWeb(readWeb(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    private SiteSettings querySite(String selection, String[] selectionArgs) {
        String sql = SQLiteQueryBuilder.buildQueryString(false, "Sites", SITE_COLUMNS, selection, null, null, null, null);
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        try {
            // Only the first matching row is read; null means no match.
            return cursor.moveToFirst()
                    ? readSite(cursor)
                    : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized SiteSettings getSite(int siteRowId) {
        return querySite("serial = :rowId", new String[] { String.valueOf(siteRowId) });
    }

    @Override
    public synchronized boolean hasSite(int siteRowId) {
        return getSite(siteRowId) != null;
    }

    /**
     * Deletes a root web that is no longer used by any site.
     * @param web the root web
     */
    private void deleteRootWebIfUnused(SiteLibrary web) {
        // Only top-level webs, parent 0 or less, are candidates, and only when no site lists them
        // as a root web.
        if (web.getParentWebRowId() <= 0L && !getSiteRootWebIds().contains(web.getRowId())) {
            deleteWeb(web);
        }
    }

    private void setSiteRootWeb(SiteSettings site, SiteLibrary rootWeb) {
        ContentValues values = new ContentValues();
        values.put("rootWebRowId", rootWeb.getRowId());
        DbUtils.updateSingleRecord(database, "Sites", values, "serial=:rowId", new String[] { String.valueOf(site.getId()) });
        // The passed site object is updated too, keeping getSiteRootWeb consistent without a
        // reload.
        site.setMaxItems(rootWeb.getRowId());
    }

    @Override
    public synchronized List<ItemFields> getAccounts() {
        return accountStore.getSources();
    }

    @Override
    public synchronized void saveAccount(ItemFields account) {
        accountStore.addSource(account);
    }

    @Override
    public synchronized ItemFields getAccount(int accountId) {
        // Accounts are looked up by serial, alias or default flag through the account store's
        // selection; getDefaultAccount binds no arguments.
        return accountStore.createSource("serial = :rowId", new String[] { String.valueOf(accountId) });
    }

    @Override
    public synchronized ItemFields getAccountByAlias(String alias) {
        return accountStore.createSource("alias = :alias", new String[] { alias });
    }

    @Override
    public synchronized ItemFields getDefaultAccount() {
        return accountStore.createSource("isDefault = 1", new String[0]);
    }

    private Properties parseProperties(String text) {
        Properties properties = new Properties();
        // Null text gives empty properties; a read failure is logged and returns whatever was
        // loaded.
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException e) {
                Log.e("DataAdapter", e.getMessage(), e);
            }
        }
        return properties;
    }

    private void putProperties(ContentValues values, String key, Properties properties) {
        // Null properties leave the column out of the values, so an update keeps its stored text.
        if (properties != null) {
            StringWriter writer = new StringWriter();
            try {
                // Writes the standard Properties text format with no comment line, the format
                // parseProperties reads back.
                properties.store(writer, null);
            } catch (IOException e) {
                Log.e("DataAdapter", e.getMessage(), e);
            }
            values.put(key, writer.toString());
        }
    }

    @Override
    public synchronized List<SiteLibrary> getChildWebs(SiteLibrary web) {
        // The parent's site is attached to every child web returned.
        SiteSettings site = web.getSourceItem();
        int webRowId = web.getRowId();
        // An unsaved web is resolved by guid; if that also fails the row id stays 0 or less and
        // null is returned.
        if (webRowId <= 0) {
            SiteLibrary savedWeb = getWebByGuid(web.getGuid());
            if (savedWeb != null) {
                webRowId = savedWeb.getRowId();
            }
        }
        return getChildWebsByRowId(webRowId, site);
    }

    private List<SiteLibrary> getChildWebsByRowId(int webRowId, SiteSettings site) {
        if (webRowId <= 0) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT serial, title, url, description, attributes, parentWebRowId, guid, islandRootSiteRowId")
                .append(" FROM ").append("Webs")
                .append(" WHERE ").append("parentWebRowId = :rowId");
        Cursor cursor = database.rawQuery(sql.toString(), new String[] { String.valueOf(webRowId) });
        try {
            // An empty result is split on childWebsSaved: an empty list when the children were
            // saved, null when they never were.
            if (cursor.isAfterLast()) {
                return childWebsSaved(webRowId) ? new ArrayList<SiteLibrary>() : null;
            }
            List<SiteLibrary> webs = new ArrayList<>();
            while (cursor.moveToNext()) {
                SiteLibrary web = readWeb(cursor);
                web.setSourceItem(site);
                webs.add(web);
            }
            return webs;
        } finally {
            cursor.close();
        }
    }

    private SpList readListWithWeb(SiteLibrary web, Cursor cursor) {
        SpList list = new SpList();
        list.setOrderIndex(cursor.getInt(0));
        // With no web object the list records its web row id instead, so callers can load the web
        // later.
        if (web == null) {
            list.setListType(cursor.getInt(1));
        } else {
            list.setSiteLibrary(web);
        }
        if (!cursor.isNull(2)) {
            list.setProperties(JsonCodecs.mapFromJson(cursor.getString(2)));
        }
        // Called even without stored attributes, so derived fields are set from whatever
        // properties the list has.
        list.populateFromProperties();
        // Column 3 is the "listName IS NOT NULL" test from listColumns; stats are only built when
        // a sync-state row joined.
        if (cursor.getInt(3) > 0) {
            SpListStats stats = new SpListStats();
            stats.setListTitle(list.getName());
            stats.setLastModified(DbUtils.parseDate(cursor.getString(4)));
            // Sync token, next page and must-download count are carried in the stats' default view
            // url, image url and folder count fields.
            stats.setDefaultViewUrl(cursor.getString(5));
            stats.setImageUrl(cursor.getString(6));
            stats.setItemCount(cursor.getInt(7));
            stats.setFolderCount(cursor.getInt(8));
            stats.setErrorCount(cursor.getInt(9));
            stats.setStatus(ResultCode.fromCode(cursor.getInt(10)));
            list.setStats(stats);
        }
        // Structure columns are read by name, because only findList selects them.
        String fields = DbUtils.getStringColumn(cursor, "fields");
        if (fields != null) {
            list.setFields(JsonCodecs.fieldsFromJson(fields));
        }
        String contentTypes = DbUtils.getStringColumn(cursor, "contentTypes");
        if (contentTypes != null) {
            list.setContentTypes(JsonCodecs.itemsFromJson(contentTypes));
        }
        String views = DbUtils.getStringColumn(cursor, "views");
        if (views != null) {
            list.setViews(JsonCodecs.viewsFromJson(views));
        }
        return list;
    }

    private FileProperties readCachedItemInfo(Cursor cursor) {
        FileProperties info = new FileProperties();
        info.setSerial(cursor.getInt(0));
        info.setItemId(cursor.getString(1));
        info.setTitle(cursor.getString(2));
        info.setIconName(cursor.getString(3));
        info.setDocument(cursor.getInt(4) > 0);
        info.setModified(DbUtils.parseDate(cursor.getString(5)));
        info.setFileName(cursor.getString(6));
        info.setContentType(cursor.getString(7));
        info.setFolder(cursor.getInt(8) > 0);
        info.setListName(cursor.getString(9));
        return info;
    }

    private SharePointItem readItem(SpList list, Cursor cursor) {
        SharePointItem item = new SharePointItem();
        // The row's serial becomes the item's sort index, as in saveCacheItem.
        item.setSortIndex(cursor.getInt(0));
        item.setSite(list);
        if (!cursor.isNull(1)) {
            // The item is rebuilt from its stored property map; without attributes only the serial
            // and list are set.
            item.setProperties(JsonCodecs.mapFromJson(cursor.getString(1)));
            item.applyProperties();
        }
        return item;
    }

    private SiteLibrary readWeb(Cursor cursor) {
        SiteLibrary web = new SiteLibrary();
        // A null serial becomes row id 0, which callers treat as not stored.
        if (!cursor.isNull(0)) {
            web.setRowId(cursor.getInt(0));
        } else {
            web.setRowId(0);
        }
        web.setLabel(cursor.getString(1));
        web.setUrl(cursor.getString(2));
        // The url is stored both as the web's url and as its category.
        web.setCategory(cursor.getString(2));
        web.setValue(cursor.getString(3));
        if (!cursor.isNull(4)) {
            web.setProperties(JsonCodecs.mapFromJson(cursor.getString(4)));
        }
        web.setParentWebRowId((long) cursor.getInt(5));
        web.setGuid(cursor.getString(6));
        // The island site id is only set when present.
        if (!cursor.isNull(7)) {
            web.setPermissionLevel(cursor.getInt(7));
        }
        return web;
    }

    private SiteLibrary readFirstWeb(Cursor cursor) {
        return cursor.moveToFirst() ? readWeb(cursor) : null;
    }

    @Override
    public synchronized String getDocumentPath(DocumentReference document) {
        return documentQueue.getDocumentFilePath(document);
    }

    @Override
    public synchronized String getPendingDocumentPath(Uri uri) {
        return documentQueue.getDocumentFilePathByUri(uri);
    }

    @Override
    public synchronized String getDocumentFilePath(Uri uri) {
        // A pending upload's local copy wins over the cached download.
        String path = getPendingDocumentPath(uri);
        if (path == null) {
            path = null;
            try {
                path = fileStore.resolveCachePath(uri);
            } catch (FileNotFoundException e) {
                // the document is not cached
            }
        }
        return path;
    }

    @Override
    public synchronized UploadResult getFileProperties(String key) {
        UploadResult properties = null;
        if (key != null) {
            // Properties live in a JSON file next to the cache, located by key; a null key or
            // missing file gives null.
            String path = fileStore.metadataPathFor(key);
            File file = new File(path);
            if (file.exists()) {
                String content;
                try {
                    content = FileUtils.readFileToString(file);
                } catch (IOException e) {
                    Log.e("DataAdapter", e.getMessage(), e);
                    // A read failure returns null; a parse failure is logged and also leaves null.
                    return properties;
                }
                try {
                    properties = readFileProperties(new JSONObject(content.toString()));
                } catch (JSONException e) {
                    Log.e("DataAdapter", e.getMessage(), e);
                }
            }
        }
        return properties;
    }

    private UploadResult readFileProperties(JSONObject object) throws JSONException {
        // Missing keys leave that tag null rather than failing.
        String resourceTag = object.has("ResourceTag") ? object.getString("ResourceTag") : null;
        String eTag = object.has("ETag") ? object.getString("ETag") : null;
        return new UploadResult(resourceTag, eTag);
    }

    @Override
    public synchronized DocumentReference getDocumentUpdate(Uri uri) {
        return documentQueue.getDocumentUpdate(uri);
    }

    @Override
    public synchronized void saveDocumentUpdate(DocumentReference document, File file, boolean flag)
            throws DataAdapterException {
        documentQueue.saveDocumentFile(document, file, flag);
    }

    @Override
    public synchronized boolean markDocumentError(Uri uri, String value) {
        return documentQueue.markDocumentError(uri, value);
    }

    @Override
    public synchronized void setErrorState(DocumentReference document, String value) {
        documentQueue.setErrorState(document, value);
    }

    @Override
    public synchronized boolean markDocumentConflict(Uri uri, String first, String second) {
        return documentQueue.markDocumentConflict(uri, first, second);
    }

    @Override
    public synchronized boolean markDocumentPending(Uri uri, String value) {
        return documentQueue.markDocumentPending(uri, value);
    }

    @Override
    public synchronized List<SyncItem> getItemUpdatesByState(SyncStatus... states) {
        return documentQueue.getUpdatesByState(states);
    }

    @Override
    public synchronized List<SyncItem> getDocumentUpdates(String key, SyncStatus state) {
        return documentQueue.getUpdatesForListByState(key, state);
    }

    @Override
    public synchronized SyncItem claimPendingUpdate(int id) {
        // Only a document update in Pending state is claimed: it moves to Processing and is
        // returned. Because the method is synchronized, two callers on this adapter cannot both
        // claim the same update.
        SyncItem update = getPendingUpdate(id);
        if (update != null) {
            DocumentReference document = update.getUploadItem();
            if (document != null && document.getStatus() == SyncStatus.Pending) {
                document.setStatus(SyncStatus.Processing);
                documentQueue.updateDocumentRow(document);
                return update;
            }
        }
        // Null covers a missing update, one without a document, and one not pending.
        return null;
    }

    @Override
    public synchronized boolean addDocumentUpdate(Uri uri, SpList list, UploadResult properties) {
        return documentQueue.submitUploadedFile(uri, list, properties);
    }

    @Override
    public synchronized boolean updateDocumentProperties(Uri uri, UploadResult properties) {
        return documentQueue.submitUploadResult(uri, properties);
    }

    @Override
    public synchronized void moveDocumentUpdate(Uri source, Uri target) throws DataAdapterException {
        documentQueue.replaceDocumentUri(source, target);
    }

    @Override
    public synchronized String startDocumentEdit(SharePointItem item, String fileName, UploadResult properties)
            throws DataAdapterException {
        Uri uri;
        try {
            // The content uri is built from the item; a malformed uri becomes a generic
            // application error.
            uri = UriHelper.buildUri(fileStore, item);
        } catch (URISyntaxException e) {
            throw new DataAdapterException(ResourceStrings.getString2(R.string.generic_application_error), e);
        }
        // Editing is refused while a pending copy of the same document exists.
        if (getPendingDocumentPath(uri) != null) {
            throw new DataAdapterException(ResourceStrings.getString2(R.string.concurrent_document_modification));
        }
        // The item's list, named by the uri, must be stored.
        if (!listExists(CacheManager.getListNameOf(uri))) {
            throw new DataAdapterException(ResourceStrings.getString2(R.string.not_in_cache));
        }
        String path = fileStore.storeCachedFile(uri, fileName, properties);
        // The stored file counts as downloaded, which clears the item's download flags.
        updateItemDownloadState(true, item);
        return path;
    }

    @Override
    public synchronized void resetListDownloadErrors(SpList list) {
        database.beginTransaction();
        try {
            // Clears the structure store's flag for the list's serial, then the list's error
            // counter, together.
            structureStore.removeFlag(list.getOrderIndex());
            clearListDownloadErrorCount(list.getName());
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public synchronized boolean cancelDocumentUpdate(Uri uri) {
        DocumentReference document = getDocumentUpdate(uri);
        // An update being processed is not cancelled here; forceCancelDocumentUpdate handles it.
        if (document != null && document.getStatus() != SyncStatus.Processing) {
            documentQueue.discardDocumentUpdate(document, true);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean forceCancelDocumentUpdate(Uri uri) {
        database.beginTransaction();
        try {
            // Lookup and discard share one transaction; null means no update and returns false.
            DocumentReference document = getDocumentUpdate(uri);
            if (document == null) {
                return false;
            }
            // An update in Processing is discarded first; cancelDocumentUpdate then handles any
            // other state.
            if (document.getStatus() == SyncStatus.Processing) {
                documentQueue.discardDocumentUpdate(document, true);
            }
            cancelDocumentUpdate(uri);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    public synchronized boolean retryFailedDocumentUpdate(Uri uri) {
        return resetDocumentUpdate(uri, SyncStatus.Error);
    }

    @Override
    public synchronized boolean retryConflictedDocumentUpdate(Uri uri) {
        return resetDocumentUpdate(uri, SyncStatus.Conflict);
    }

    /**
     * Puts a document update in the given state back to pending.
     * @param uri the document uri
     * @param expectedState the state the update must be in
     * @return true if the update was reset
     */
    private boolean resetDocumentUpdate(Uri uri, SyncStatus expectedState) {
        DocumentReference document = getDocumentUpdate(uri);
        // The update is reset only from the expected state, and its message is cleared.
        if (document != null && document.getStatus() == expectedState) {
            document.setStatus(SyncStatus.Pending);
            document.setMessage(null);
            documentQueue.updateDocumentRow(document);
            return true;
        }
        return false;
    }

    @Override
    public synchronized void updateLocalPath(Uri uri, String baseRt) {
        DocumentReference document = getDocumentUpdate(uri);
        // The pending upload keeps the server's version as its resource tag.
        if (document != null) {
            document.setTitle(baseRt);
            documentQueue.updateDocumentRow(document);
        }
    }

    @Override
    public synchronized boolean setDocumentUpdateComment(Uri uri, String comment) {
        DocumentReference document = getDocumentUpdate(uri);
        // A comment can only be set while the update is Pending.
        if (document != null && document.getStatus() == SyncStatus.Pending) {
            document.setMessage(comment);
            documentQueue.updateDocumentRow(document);
            return true;
        }
        return false;
    }

    /**
     * Removes the sync state of a list and its saved items.
     * @param listName the list name
     * @return true if a sync state was removed
     */
    private boolean removeListSyncState(String listName) {
        // The flag is cleared only when a sync-state row was actually deleted; the list row is
        // expected to exist then.
        boolean deleted = database.delete("ListSyncState", "listName=:listName", new String[] { listName }) > 0;
        if (deleted) {
            int listRowId = getListSerial(listName);
            structureStore.clearFlag(listRowId);
        }
        return deleted;
    }

    @Override
    public synchronized boolean createListSyncState(String listName) {
        // A new state is inserted only when none exists; a duplicate call returns false.
        if (getListSyncState(listName) == null) {
            SpListStats stats = new SpListStats();
            stats.setListTitle(listName);
            saveListSyncState(stats, true);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean disableListSync(SpList list) {
        database.beginTransaction();
        boolean removed;
        try {
            // The sync state goes first and the cached files after, inside one transaction.
            removed = removeListSyncState(list.getName());
            fileStore.deleteListCache(list);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return removed;
    }

    @Override
    public synchronized boolean resetListSyncState(String listName) {
        database.beginTransaction();
        try {
            // Reset is remove then recreate, so all counters, token and date start over; false
            // when the list was not synced.
            if (!removeListSyncState(listName)) {
                return false;
            }
            createListSyncState(listName);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    @Override
    public synchronized boolean setListSyncGlobalState(String listName, ResultCode state) {
        ContentValues values = new ContentValues();
        values.put("latestSyncGlobalState", state.getCode());
        // Returns true when a sync-state row was updated, false when the list is not synced.
        return database.update("ListSyncState", values, "listName = :listName", new String[] { listName }) > 0;
    }

    /**
     * Writes the stats' fields in LIST_COLUMNS order, matching readListSyncState.
     */
    private void saveListSyncState(SpListStats stats, boolean isInsert) {
        ContentValues values = new ContentValues();
        values.put("listName", stats.getListTitle());
        values.put("syncDate", DbUtils.formatDate(stats.getLastModified()));
        values.put("syncToken", stats.getDefaultViewUrl());
        values.put("nextPage", stats.getImageUrl());
        values.put("listItemsCount", stats.getItemCount());
        values.put("listMustDownloadCount", stats.getFolderCount());
        values.put("listDownloadErrorCount", stats.getErrorCount());
        values.put("latestSyncGlobalState", stats.getStatus().getCode());
        // Updates match by list name, and inserts raise on constraint errors.
        if (!isInsert) {
            DbUtils.updateSingleRecord(database, "ListSyncState", values, "listName = :listName",
                    new String[] { stats.getListTitle() });
        } else {
            database.insertOrThrow("ListSyncState", null, values);
        }
    }

    @Override
    public synchronized SpListStats getListSyncState(String listName) {
        // Selects LIST_COLUMNS in their fixed order so readListSyncState can read by index.
        String sql = SQLiteQueryBuilder.buildQueryString(false, "ListSyncState", LIST_COLUMNS, "listName=:listName",
                null, null, null, null);
        Cursor cursor = database.rawQuery(sql, new String[] { listName });
        try {
            return cursor.moveToNext()
                    ? readListSyncState(cursor)
                    : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Applies the change of an item's download flags to the counters of its list.
     * @param listName the list name
     * @param wasMustDownload previous must download flag
     * @param isMustDownload new must download flag
     * @param hadDownloadError previous download error flag
     * @param hasDownloadError new download error flag
     */
    private void adjustDownloadCounts(String listName, boolean wasMustDownload, boolean isMustDownload,
            boolean hadDownloadError, boolean hasDownloadError) {
        // Nothing is written when neither flag changed.
        if (isMustDownload != wasMustDownload || hasDownloadError != hadDownloadError) {
            // Each changed flag gives +1 when set and -1 when cleared; example: must-download 4
            // and errors 1, with both flags newly set, become 5 and 2.
            int mustDownloadDelta = isMustDownload != wasMustDownload ? (isMustDownload ? 1 : -1) : 0;
            int errorDelta = hasDownloadError != hadDownloadError ? (hasDownloadError ? 1 : -1) : 0;
            // The stored counts are read and rewritten, relying on the list having a sync state.
            SpListStats stats = getListSyncState(listName);
            ContentValues values = new ContentValues();
            values.put("listMustDownloadCount", mustDownloadDelta + stats.getFolderCount());
            values.put("listDownloadErrorCount", errorDelta + stats.getErrorCount());
            DbUtils.updateSingleRecord(database, "ListSyncState", values, "listName = :listName", new String[] { listName });
        }
    }

    private void clearListDownloadErrorCount(String listName) {
        ContentValues values = new ContentValues(1);
        values.put("listDownloadErrorCount", 0);
        database.update("ListSyncState", values, "listName = :listName", new String[] { listName });
    }

    @Override
    public synchronized List<SpList> getSyncedLists() {
        StringBuilder sql = new StringBuilder();
        // First pass: loads each web that owns at least one synced list and resolves its site.
        sql.append("SELECT DISTINCT w.serial, w.title, w.url, w.description, w.attributes, w.parentWebRowId, w.guid, w.islandRootSiteRowId")
                .append(" FROM ").append("Webs").append(" as w ")
                .append(" WHERE EXISTS (SELECT l.name from ")
                .append("Lists").append(" l JOIN ").append("ListSyncState")
                .append(" s ON l.name = s.listName WHERE l.webRowId = w.serial)");
        Cursor cursor = database.rawQuery(sql.toString(), null);
        // Webs are keyed by row id so each list below finds its web without another query.
        SparseArray<SiteLibrary> webs = new SparseArray<>();
        try {
            while (cursor.moveToNext()) {
                SiteLibrary web = readWeb(cursor);
                web.setSourceItem(getSiteForWebRow(web));
                webs.put(web.getRowId(), web);
            }
        } finally {
            cursor.close();
        }
        StringBuilder listSql = new StringBuilder("SELECT ");
        SQLiteQueryBuilder.appendColumns(listSql, listColumns("l", "s"));
        // The inner JOIN keeps only lists that have a sync state.
        listSql.append(" FROM ").append("Lists").append(" as l ")
                .append(" JOIN ").append("ListSyncState")
                .append(" as s ").append(" ON l.name = s.listName ");
        Cursor listCursor = database.rawQuery(listSql.toString(), null);
        ArrayList<SpList> lists = new ArrayList<>();
        try {
            while (listCursor.moveToNext()) {
                // The webRowId column is found by name; its value picks the web loaded above.
                lists.add(readListWithWeb(webs.get(listCursor.getInt(listCursor.getColumnIndex("webRowId"))),
                        listCursor));
            }
        } finally {
            listCursor.close();
        }
        return lists;
    }

    private SpListStats readListSyncState(Cursor cursor) {
        SpListStats stats = new SpListStats();
        // Indexes follow LIST_COLUMNS: name 0, date 1, token 2, next page 3, then the three counts
        // and the state code.
        stats.setListTitle(cursor.getString(0));
        stats.setLastModified(DbUtils.parseDate(cursor.getString(1)));
        stats.setDefaultViewUrl(cursor.getString(2));
        stats.setImageUrl(cursor.getString(3));
        stats.setItemCount(cursor.getInt(4));
        stats.setFolderCount(cursor.getInt(5));
        stats.setErrorCount(cursor.getInt(6));
        stats.setStatus(ResultCode.fromCode(cursor.getInt(7)));
        return stats;
    }

    @Override
    public synchronized boolean isMustDownload(SharePointItem item) {
        // Asks the structure store about the item's url within its list's serial.
        return structureStore.hasValue(item.getSite().getOrderIndex(), item.getUrl());
    }

    @Override
    public synchronized ListItemUpdate addItemChanges(SharePointItem item, Map<String, Object> changes)
            throws DataAdapterException {
        return documentQueue.saveItemEdit(item, changes);
    }

    @Override
    public synchronized ListItemUpdate getItemUpdate(String key, SpList list) {
        return documentQueue.getItemUpdate(key, list);
    }

    @Override
    public synchronized ListItemUpdate getOrCreateItemUpdate(String key, SpList list) throws DataAdapterException {
        // Obtains the update for the key, creating it if needed, through the queue's lockItem.
        return documentQueue.lockItem(key, list);
    }

    @Override
    public synchronized ListItemUpdate loadItemUpdate(int id) throws DataAdapterException {
        return documentQueue.lockItemById(id);
    }

    @Override
    public synchronized SyncItem getPendingUpdate(int id) {
        return documentQueue.getPendingUpdate(id);
    }

    @Override
    public synchronized SyncItem getPendingUpdateByKey(String key) {
        // Looks up the pending update for the key, with true passed as the queue's flag.
        return documentQueue.findPendingUpdate(key, true);
    }

    @Override
    public synchronized List<SyncItem> getPendingUpdates(SpList list) {
        return documentQueue.getEditUpdates(list);
    }

    @Override
    public synchronized List<SyncItem> getAllPendingUpdates() {
        // The queue returns both edit and add updates, unlike getPendingUpdates which asks for one
        // list's edits.
        return documentQueue.getEditAndAddUpdates();
    }

    @Override
    public synchronized List<ListItemUpdate> getItemUpdates(SyncStatus state) {
        return documentQueue.getItemUpdatesByState(state);
    }

    @Override
    public synchronized List<ListItemUpdate> getListItemUpdates(String key, SyncStatus state) {
        return documentQueue.getItemUpdatesInList(key, state);
    }

    @Override
    public synchronized ListItemUpdate findItemUpdate(int id) {
        // Moves the update into processing through the queue and returns it.
        return documentQueue.startProcessing(id);
    }

    @Override
    public synchronized boolean deleteItemUpdate(int id) {
        return documentQueue.deleteItemUpdate(documentQueue.getItemUpdateById(id));
    }

    @Override
    public synchronized boolean markItemUpdateFailed(int id, String error) {
        // Error, conflict and pending transitions all name Processing as the expected current
        // state.
        return documentQueue.transitionState(id, SyncStatus.Processing, SyncStatus.Error, null, error);
    }

    @Override
    public synchronized boolean markItemUpdateConflicted(int id, String first, String second) {
        return documentQueue.transitionState(id, SyncStatus.Processing, SyncStatus.Conflict, first, second);
    }

    @Override
    public synchronized boolean removeProcessingItemUpdate(int id) {
        ListItemUpdate update = documentQueue.getItemUpdateById(id);
        // Deletes only updates currently in Processing; removeIdleItemUpdate below deletes only
        // those that are not.
        return update != null && update.getStatus() == SyncStatus.Processing && documentQueue.deleteItemUpdate(update);
    }

    @Override
    public synchronized boolean markItemUpdatePending(int id, String value) {
        return documentQueue.transitionState(id, SyncStatus.Processing, SyncStatus.Pending, null, value);
    }

    @Override
    public synchronized boolean removeIdleItemUpdate(int id) {
        ListItemUpdate update = documentQueue.getItemUpdateById(id);
        return update != null && update.getStatus() != SyncStatus.Processing && documentQueue.deleteItemUpdate(update);
    }

    @Override
    public synchronized boolean removeItemUpdate(int id) {
        ListItemUpdate update = documentQueue.getItemUpdateById(id);
        // Deletes regardless of state.
        return documentQueue.deleteItemUpdate(update);
    }

    @Override
    public synchronized boolean retryFailedItemUpdate(int id) {
        // Retries move an update from Error or Conflict back to Pending, clearing both values.
        return documentQueue.transitionState(id, SyncStatus.Error, SyncStatus.Pending, null, null);
    }

    @Override
    public synchronized boolean retryConflictedItemUpdate(int id) {
        return documentQueue.transitionState(id, SyncStatus.Conflict, SyncStatus.Pending, null, null);
    }

    @Override
    public synchronized SyncItem addNewItem(String first, String second, String third, Map<String, Object> values) {
        return documentQueue.addItemUpdate(first, second, third, values);
    }

    @Override
    public synchronized SyncItem updatePendingItem(int id, Map<String, Object> values) {
        return documentQueue.updateItemAttributes(id, values);
    }

    @Override
    public synchronized SyncItem addDocument(SpList list, String first, String second, String third,
            ContentType options) throws DataAdapterException {
        return documentQueue.createDocumentUpdate(list, first, second, third, options);
    }

    @Override
    public synchronized void updateItemDownloadState(boolean downloaded, SharePointItem item)
            throws DataAdapterException {
        Uri uri;
        try {
            uri = UriHelper.buildUri(fileStore, item);
        } catch (URISyntaxException e) {
            throw new DataAdapterException(ResourceStrings.getString2(R.string.generic_application_error), e);
        }
        // A downloaded item has both flags cleared and is no longer new or pending.
        if (downloaded) {
            updateOfflineItemFlags(item, uri, false);
            item.setNewItem(false);
            item.setPending(false);
        } else if (isMustDownload(item)) {
            updateOfflineItemFlags(item, uri, true);
            item.setPending(true);
        }
    }

    /**
     * Updates the download flags of an offline item and the counters of its list.
     * @param item the item
     * @param uri the item's content uri
     * @param failed true if the download failed
     */
    private void updateOfflineItemFlags(SharePointItem item, Uri uri, boolean failed) {
        // List name and item id are taken from the item's content uri.
        String itemId = CacheManager.getItemIdOf(uri);
        String listName = CacheManager.getListNameOf(uri);
        SpList list = findSite(listName);
        // Lists without sync stats are skipped, since their counters do not exist.
        if (list != null && list.getStats() != null) {
            database.beginTransaction();
            try {
                // The old flags are read before the change so the counters can be moved by the
                // difference.
                boolean wasMustDownload = structureStore.hasValue(list.getOrderIndex(), itemId);
                boolean hadDownloadError = structureStore.isValueEmpty(list.getOrderIndex(), itemId);
                // The same failed value is the new must-download flag and the new error flag; the
                // counters change only when checkValue reports true.
                if (structureStore.checkValue(list.getOrderIndex(), itemId, failed)) {
                    adjustDownloadCounts(listName, wasMustDownload, failed, hadDownloadError, failed);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    @Override
    public synchronized void deleteAccount(ItemFields account) {
        accountStore.removeSource(account);
    }

    @Override
    public synchronized ItemTally getItemTally(String key) {
        return documentQueue.getListUpdates(key);
    }

    @Override
    public synchronized SyncItem attachItemToUpdate(SyncItem update, SharePointItem item) throws DataAdapterException {
        // An add update is turned into an edit of the given item by the queue.
        return documentQueue.convertAddToEdit(update, item);
    }

    @Override
    public synchronized SharePointItem findItem(String first, String second, SpList list) {
        return structureStore.findItemInSite(first, second, list);
    }

    @Override
    public synchronized void addFavorite(FavoriteItem favorite) {
        favoritesStore.saveFavorite(favorite);
    }

    @Override
    public synchronized void removeFavorite(String key) {
        favoritesStore.deleteFavorite(key);
    }

    @Override
    public synchronized void removeFavoritesByPrefix(String prefix) {
        favoritesStore.deleteFavoritesByPrefix(prefix);
    }

    @Override
    public synchronized boolean isFavorite(String key) {
        return favoritesStore.hasFavorite(key);
    }

    @Override
    public synchronized CursorPair getFavorites() {
        return favoritesStore.getFavorites();
    }

    @Override
    public synchronized Cursor searchWeb(SiteLibrary web, String text, int limit) {
        // Search runs through the search store built on the same database.
        return cursorFactory.search(web, text, limit);
    }

    @Override
    public synchronized SectionCache searchSites(List<SiteSettings> sites, String text, int limit) {
        return cursorFactory.runSearch(sites, text, limit);
    }
}
