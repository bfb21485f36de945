/*
 * Keeps a local SQLite queue of list-item edits and document uploads that are waiting to be
 * uploaded. Each queued change is a parent PendingUpdate row holding an edit mode, item id and
 * list name. Under it sit child rows in ItemPendingUpdate for field edits and in
 * DocumentPendingUpdate for files, and each document's file lives in a folder named after its row
 * serial. Readers join the parent with one child table, order by parent serial and keep one row
 * per parent, and mergeSortedUpdates pairs item and document children that share a parent. Writers
 * move rows between SyncStatus values with compare-and-set updates, use a lock flag to guard item
 * edits, and delete a parent once no child refers to it. Multi-step changes run in nested SQLite
 * transactions, so a failed inner step rolls back the outermost one.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ItemLookup;
import com.lorvotor.shareplus.api.ShareRepository;
import com.lorvotor.shareplus.api.impl.json.JsonCodecs;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.StringUtils;
import com.lorvotor.utils.UriUtils;
import com.lorvotor.utils.Utilities;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ShareRepository over one open SQLiteDatabase. Only the methods marked synchronized
 * exclude one another on this instance; the others take no Java lock and rely on SQLite
 * transactions alone.
 */
public final class SourceRepository implements ShareRepository
{
    /**
     * Shared by every method. Transactions begun here nest, and any nested step that ends without
     * being marked successful makes the outermost transaction roll back.
     */
    private final SQLiteDatabase db;

    /**
     * Used only to locate the pending updates directory in getDocumentFilePath.
     */
    private final Context context;

    /**
     * Resolves cache paths for URIs, takes part in building content URIs, and receives finished
     * uploads through storeCachedFile.
     */
    private final CacheStore uriResolver;

    /**
     * Looked up by list name when a joined row is read without a list, because stored edits can
     * only be parsed against a list.
     */
    private final ItemLookup listProvider;

    /**
     * Column order for PendingUpdate reads; readPendingUpdate reads positions 0 to 3, so the order
     * must stay as listed.
     */
    private static final String[] itemColumns = new String[]{"serial", "type", "itemId", "listName"};

    /**
     * Column order expected by readDocumentRow: serial becomes the index, pendingUpdateRowId the
     * count and resourceTag the title.
     */
    private static final String[] documentColumns = new String[]{"serial", "pendingUpdateRowId", "contentUri", "state", "resourceTag", "message"};

    public SourceRepository(SQLiteDatabase database, Context context, CacheStore uriResolver, ItemLookup listProvider)
    {
        db = database;
        this.context = context;
        this.uriResolver = uriResolver;
        this.listProvider = listProvider;
    }

    /**
     * Binds the item to the list and lets applyProperties fill it from the raw attribute map.
     */
    private SharePointItem newItemDetails(Map<String, String> attributes, SpList list)
    {
        SharePointItem item = new SharePointItem();
        item.setSite(list);
        item.setProperties(attributes);
        item.applyProperties();

        return item;
    }

    /**
     * Reads a row from queryItemUpdateRow by position. The ItemPendingUpdate serial becomes the
     * update id, and the parent PendingUpdate serial goes into the retry count, which
     * deleteItemUpdate later uses as the parent key. lockedForEdit counts as locked only when it
     * is exactly 1.
     */
    private ListItemUpdate readItemUpdate(SpList result, Cursor cursor)
    {
        final int pendingId = cursor.getInt(0);
        final int increment = cursor.getInt(1);
        final SharePointItem item = newItemDetails(JsonCodecs.mapFromJson(cursor.getString(2)), result);
        final Map<String, Object> changeset = FieldValues.parseItemFields(cursor.getString(3), result);
        final SyncStatus pendingStatus = SyncStatus.fromCode(cursor.getInt(4));
        final String message = cursor.getString(5);
        final boolean isLocked = (cursor.getInt(6) == 1);

        final ListItemUpdate itemUpdate = new ListItemUpdate(pendingId, item, changeset, pendingStatus, message, isLocked);
        itemUpdate.setRetryCount(increment);

        return itemUpdate;
    }

    /**
     * Selects the ItemPendingUpdate row for one item id in one list; the caller owns the returned
     * cursor and must close it. readItemUpdate depends on this column order.
     */
    private Cursor queryItemUpdateRow(final String itemId, final String listName)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append("SELECT serial, pendingUpdateRowId, attributes, editedAttributes, state, message, lockedForEdit ")
                .append("FROM ItemPendingUpdate ")
                .append("WHERE itemid = :itemid AND listname = :listname");

        final Cursor cursor = db.rawQuery(sb.toString(), new String[]{itemId, listName});

        return cursor;
    }

    /**
     * Queues or replaces an item's field edits in one transaction. An existing edit row is
     * overwritten only while it is locked, so callers must lockItem first; the overwrite also
     * clears the lock and resets the state to Pending. When no row exists, a new one is inserted
     * under the PendingUpdate found or created for the item URL. A throw leaves the transaction
     * unmarked, so a parent inserted along the way rolls back too.
     */
    @Override
    public ListItemUpdate saveItemEdit(SharePointItem item, Map<String, Object> changeset) throws DataAdapterException
    {
        db.beginTransaction();
        try
        {
            final String listName = item.getSite().getName();
            final String itemId = item.getItemId();
            final String signature = item.getUrl();

            // The parent is keyed by the item URL, while the child row below is keyed by item id
            // and list name.
            SyncItem update = findItemUpdate(signature);
            if(update == null)
            {
                update = new SyncItem();
                update.setTitle(signature);
                update.setRemoteUrl(listName);
                update.setEditMode(EditMode.Edit);
                insertPendingUpdate(update);
            }

            final ContentValues cv = new ContentValues();
            cv.put("editedAttributes", FieldValues.serializeMap(changeset));
            cv.put("state", SyncStatus.Pending.getCode());
            cv.put("lockedForEdit", 0);

            int pendingId = -1;
            boolean hasRow;
            Cursor cursor = queryItemUpdateRow(itemId, listName);
            try
            {
                // Only the serial of the first matching row is kept as the id handed back.
                if (hasRow = cursor.moveToNext()) 
                    pendingId = cursor.getInt(0);
            }
            finally { cursor.close(); }

            if (hasRow)
            {
                // Only itemId and listName are bound; the lock test is a literal, so an unlocked
                // row matches nothing and leads to the exception below.
                int rows = db.update("ItemPendingUpdate",
                        cv,
                        "itemid = :itemid AND listname = :listname AND lockedForEdit = 1",
                        new String[]{itemId, listName});
                // More than one matching row also counts as a failure.
                if (rows != 1)
                    throw new DataAdapterException(ResourceStrings.getString2(R.string.save_item_not_locked));
            }
            else
            {
                // New rows also store the item's folder and its current attributes as JSON, which
                // later reads parse back into the item.
                cv.put("itemid", itemId);
                cv.put("listname", listName);
                cv.put("pendingUpdateRowId", update.getLocalId());
                cv.put("folder", item.getFolderPath());
                JsonCodecs.putMap(cv, "attributes", item.getProperties());
                cv.put("contentTypeId", item.getContentTypeId());
                // The new row id is narrowed to int and becomes the update id handed back.
                pendingId = (int)db.insertOrThrow("ItemPendingUpdate", null, cv);
            }
            db.setTransactionSuccessful();

            // Built from the inputs rather than re-read, so it always reports Pending and
            // unlocked.
            final ListItemUpdate itemUpdate = new ListItemUpdate(pendingId, item, changeset, SyncStatus.Pending, null, false);
            return itemUpdate;
        }
        finally { db.endTransaction(); }
    }

    /**
     * Inserts the parent row and writes its new serial back into the item, where later child rows
     * read it as pendingUpdateRowId. The edit mode is stored by ordinal, so reordering EditMode
     * would change the meaning of stored rows.
     */
    public void insertPendingUpdate(SyncItem item)
    {
        final ContentValues cv = new ContentValues();
        cv.put("type", item.getEditMode().ordinal());
        cv.put("itemId", item.getTitle());
        cv.put("listName", item.getRemoteUrl());
        item.setLocalId((int)db.insertOrThrow("PendingUpdate", null, cv));
    }

    /**
     * Combines the two child query results for one parent. The first item update wins and borrows
     * the first document's upload item. For example, items [A] and documents [D] give A with D
     * attached; items [] and documents [D] give D; two empty lists give null.
     */
    private SyncItem pickFirstUpdate(List<SyncItem> itemUpdates, List<SyncItem> documentUpdates)
    {
        SyncItem pending = null;

        if (itemUpdates.size() == 0)
        {
            if (documentUpdates.size() != 0)
                pending = documentUpdates.get(0);
        }
        else
        {
            pending = itemUpdates.get(0);

            if (documentUpdates.size() > 0)
            {
                pending.setUploadItem(documentUpdates.get(0).getUploadItem());
            }
        }

        return pending;
    }

    /**
     * With attachFile false, only the parent row is read and no child data is attached. With it
     * true, the joined queries run and the result carries the item edit and the document, if any.
     * Both paths match on PendingUpdate.itemId.
     */
    @Override
    public SyncItem findPendingUpdate(String signature, boolean attachFile)
    {
        SyncItem result;

        if (!attachFile)
            result = findItemUpdate(signature);
        else
        {
            List<SyncItem> itemUpdates = queryItemUpdatesFor(null, "p.itemId == :itemUniqueId", new String[]{signature}, true);
            List<SyncItem> documentUpdates = queryDocumentUpdates("p.itemId == :itemUniqueId", new String[]{signature}, true);
            result = pickFirstUpdate(itemUpdates, documentUpdates);
        }

        return result;
    }

    /**
     * Returns the first PendingUpdate row whose itemId matches, or null for a null signature or no
     * match; no child table is read.
     */
    private SyncItem findItemUpdate(String signature)
    {
        SyncItem update = null;

        if(signature != null)
        {
            final String query = SQLiteQueryBuilder.buildQueryString(false,
                    "PendingUpdate",
                    itemColumns,
                    "itemId=:itemId",
                    null, null, 
                    null, null);
            final Cursor cursor = db.rawQuery(query, new String[]{signature});

            try
            {
                if (cursor.moveToNext())
                {
                    update = readPendingUpdate(cursor);
                }
            }
            finally { cursor.close(); }
        }

        return update;
    }

    /**
     * Loads one parent by serial with its first item child and first document child. Both queries
     * are inner joins, so the result is null when the parent has neither kind of child.
     */
    @Override
    public SyncItem getPendingUpdate(int pendingUpdateId)
    {
        List<SyncItem> itemUpdates = queryItemUpdatesFor(null, "p.serial == :pendingUpdateId", new String[]{String.valueOf(pendingUpdateId)}, true);
        List<SyncItem> documentUpdates = queryDocumentUpdates("p.serial == :pendingUpdateId", new String[]{String.valueOf(pendingUpdateId)}, true);
        return pickFirstUpdate(itemUpdates, documentUpdates);
    }

    /**
     * Reads columns 0 to 3 in itemColumns order. The type is an EditMode ordinal, so a stored
     * value outside the enum throws ArrayIndexOutOfBoundsException.
     */
    private SyncItem readPendingUpdate(Cursor cursor)
    {
        final SyncItem update = new SyncItem();
        update.setLocalId(cursor.getInt(0));
        update.setEditMode(EditMode.values()[cursor.getInt(1)]);
        update.setTitle(cursor.getString(2));
        update.setRemoteUrl(cursor.getString(3));
        return update;
    }

    /**
     * Reads one row of the item join in its fixed twelve-column order. Without a given list, the
     * list is fetched by the row's list name and dropped if it is not loaded. Without a list the
     * edits cannot be parsed, so the result is an empty ListItemUpdate with only the row metadata
     * set.
     */
    private SyncItem readPendingUpdateWithItem(Cursor cursor, SpList list, boolean extractFieldValues)
    {
        final SyncItem update = new SyncItem();
        update.setLocalId(cursor.getInt(0));
        update.setEditMode(EditMode.values()[cursor.getInt(1)]);
        update.setTitle(cursor.getString(2));
        update.setRemoteUrl(cursor.getString(3));

        if(list == null)
        {
            list = listProvider.findSite(update.getRemoteUrl());

            if (list != null && !list.isLoaded())
                list = null;
        }

        // Column 4 is the ItemPendingUpdate serial; saveItemLock later uses it as the lock key.
        final int index = cursor.getInt(4);

        ListItemUpdate downloadItem = null;
        if (list == null)
        {
            downloadItem = new ListItemUpdate(null, null);
        }
        else
        {
            final String attributes = cursor.getString(5);
            Map<String, String> itemData = new HashMap<String, String>();

            // A null attributes column gives an empty map, as for rows written by buildItemValues,
            // which sets no attributes.
            if (attributes != null)
            {
                itemData = JsonCodecs.mapFromJson(attributes);
            }

            final String changeset = cursor.getString(6);
            Map<String, Object> changeValues = new HashMap<String, Object>();

            if(changeset != null)
            {
                changeValues = FieldValues.parseItemFields(changeset, list);
            }

            // When set, the stored attributes and the parsed edits are passed to putOwsFields
            // before the item is built from the attributes.
            if (extractFieldValues)
            {
                ListItemUpdate.putOwsFields(itemData, changeValues);
            }

            final SharePointItem source = newItemDetails(itemData, list);
            downloadItem = new ListItemUpdate(source, changeValues);
        }

        downloadItem.setIndex(index);
        // The parent serial goes into the retry count, as in readItemUpdate.
        downloadItem.setRetryCount(update.getLocalId());
        downloadItem.setEditMode(update.getEditMode());
        // Folder, content type id, state, message and lockedForEdit follow at columns 7 to 11; the
        // folder is kept as the file name and the message as the label.
        downloadItem.setFileName(cursor.getString(7));
        downloadItem.setContentTypeId(cursor.getString(8));
        downloadItem.setStatus(SyncStatus.fromCode(cursor.getInt(9)));

        downloadItem.setLabel(cursor.getString(10));
        downloadItem.setDirty(cursor.getInt(11) == 1);

        update.setDownloadItem(downloadItem);

        return update;
    }

    /**
     * Reads one row of the document join. Columns 0 to 3 describe the parent, column 4 is the
     * DocumentPendingUpdate serial, and columns 5 to 8 are the URI, state, resource tag and
     * message. The parent serial is copied into the document's count, which saveDocumentRow and
     * discardDocumentUpdate treat as the parent key.
     */
    private SyncItem readDocumentUpdate(Cursor cursor)
    {
        final SyncItem pendingUpdate = new SyncItem();
        pendingUpdate.setLocalId(cursor.getInt(0));
        pendingUpdate.setEditMode(EditMode.values()[cursor.getInt(1)]);
        pendingUpdate.setTitle(cursor.getString(2));
        pendingUpdate.setRemoteUrl(cursor.getString(3));

        final DocumentReference documentReference = new DocumentReference();
        documentReference.setIndex(cursor.getInt(4));
        documentReference.setCount(pendingUpdate.getLocalId());
        documentReference.setUri(cursor.getString(5));
        documentReference.setStatus(SyncStatus.fromCode(cursor.getInt(6)));
        documentReference.setTitle(cursor.getString(7));
        documentReference.setMessage(cursor.getString(8));

        pendingUpdate.setUploadItem(documentReference);
        return pendingUpdate;
    }

    /**
     * Lists item updates in one state across all lists, one per parent, in parent serial order.
     */
    @Override
    public List<ListItemUpdate> getItemUpdatesByState(SyncStatus syncStatus)
    {
        final String query = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " i.serial, i.attributes, i.editedAttributes, i.folder, i.contentTypeId, i.state, i.message, " +
                " i.lockedForEdit " +
                " FROM PendingUpdate p " +
                " JOIN ItemPendingUpdate i ON p.serial = i.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";
                
        // Only the placeholder text is replaced; the state code is still bound as a parameter.
        return queryItemUpdates(query.replace(":whereExpression", "i.state = :state"), new String[]{String.valueOf(syncStatus.getCode())});
    }

    /**
     * Runs a query that returns the twelve item-join columns and keeps one entry per parent. Rows
     * are ordered by p.serial, so the rows of one parent sit together and only the first is kept.
     * For example, parent serials 3, 3, 5 give two entries. No rows give an empty list.
     */
    private List<ListItemUpdate> queryItemUpdates(String query, String[] selectionArgs)
    {
        final Cursor cursor = db.rawQuery(query, selectionArgs);
        final List<ListItemUpdate> queryResults;

        try
        {
            queryResults = new ArrayList<ListItemUpdate>();
            int latestId = -1;
            
            while (cursor.moveToNext())
            {
                final SyncItem result = readPendingUpdateWithItem(cursor, null, true);
                if (result.getLocalId() != latestId)
                {
                    queryResults.add(result.getDownloadItem());
                    latestId = result.getLocalId();
                }
            }
        }
        finally { cursor.close(); }

        return queryResults;
    }

    /**
     * Returns the list's item updates in the given state that are either Edits, or Adds with no
     * document row yet, so Adds still tied to a file upload are left out.
     */
    @Override
    public List<ListItemUpdate> getItemUpdatesInList(String listName, SyncStatus pendingStatus)
    {
        String query = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " i.serial, i.attributes, i.editedAttributes, i.folder, i.contentTypeId, i.state, i.message, " +
                " i.lockedForEdit " +
                " FROM PendingUpdate p " +
                " JOIN ItemPendingUpdate i ON p.serial = i.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";

        final String subQuery = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " d.serial, d.contentUri, d.state, d.resourceTag, d.message " +
                " FROM PendingUpdate p " +
                " JOIN DocumentPendingUpdate d ON p.serial = d.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";

        // The correlated NOT EXISTS ties the document subquery to the outer item row and binds
        // nothing itself, so the four values map in order to :edit, :add, :state and :listName.
        query = query.replace(":whereExpression", "(p.type = :edit OR " +
                "(p.type = :add AND NOT EXISTS (" + subQuery.replace(":whereExpression", "d.pendingUpdateRowId = i.pendingUpdateRowId ") + "" +
                "))) AND i.state = :state AND p.listName = :listName");

        return queryItemUpdates(query, new String[]{String.valueOf(EditMode.Edit.ordinal()), String.valueOf(EditMode.Add.ordinal()), String.valueOf(pendingStatus.getCode()), listName});
    }

    /**
     * Returns the update for the item id within the list's name, or null when none is queued; the
     * list is also used to parse the edited fields.
     */
    @Override
    public ListItemUpdate getItemUpdate(final String itemUniqueId, final SpList list)
    {
        final String listName = list.getName();
        final Cursor cursor = queryItemUpdateRow(itemUniqueId, listName);
        try
        {
            return cursor.moveToNext() ? readItemUpdate(list, cursor) : null;
        }
        finally { cursor.close(); }
    }

    /**
     * Returns null, without throwing, when the item has no queued edit.
     */
    @Override
    public ListItemUpdate lockItem(final String itemId, final SpList site) throws DataAdapterException
    {
        return lockUpdate(getItemUpdate(itemId, site));
    }

    /**
     * Throws the being-processed error both when the parent is missing and when it has no item
     * child.
     */
    @Override
    public ListItemUpdate lockItemById(int itemUpdateId) throws DataAdapterException
    {
        SyncItem item = getPendingUpdate(itemUpdateId);

        if (item == null || item.getDownloadItem() == null)
            throw new DataAdapterException(ResourceStrings.getString2(R.string.lock_error_item_being_processed));

        return lockUpdate(item.getDownloadItem());
    }

    /**
     * Throws if the update is being processed or already locked; otherwise it writes lockedForEdit
     * = 1 and returns the same object. The check reads the flag as loaded earlier, and the write
     * is keyed by the item row's serial. A null update passes through as null.
     */
    private ListItemUpdate lockUpdate(ListItemUpdate itemUpdate) throws DataAdapterException
    {
        if (itemUpdate != null)
        {
            if (itemUpdate.getStatus() == SyncStatus.Processing)
                throw new DataAdapterException(ResourceStrings.getString2(R.string.lock_error_item_being_processed));

            if (itemUpdate.isDirty())
                throw new DataAdapterException(ResourceStrings.getString2(R.string.lock_error_item_already_locked));

            itemUpdate.setDirty(true);
            saveItemLock(itemUpdate);
        }

        return itemUpdate;
    }

    /**
     * Returns true only when a held lock was cleared. A missing parent, a missing item row or an
     * unlocked row gives false and changes nothing.
     */
    @Override
    public boolean unlockItem(int itemUpdateId)
    {
        SyncItem item = getPendingUpdate(itemUpdateId);
        boolean lockedItem = false;

        if (item != null)
        {
            ListItemUpdate itemUpdate = item.getDownloadItem();

            if (itemUpdate != null && itemUpdate.isDirty())
            {
                itemUpdate.setDirty(false);
                saveItemLock(itemUpdate);
                lockedItem = true;
            }
        }

        return lockedItem;
    }

    /**
     * Writes only the lock flag, keyed by the ItemPendingUpdate serial held in the update's index.
     */
    private void saveItemLock(ListItemUpdate itemUpdate)
    {
        final ContentValues cv = new ContentValues();
        cv.put("lockedForEdit", itemUpdate.isDirty() ? 1 : 0);

        DbUtils.updateSingleRecord(db, "ItemPendingUpdate", cv, "serial = :itemPendingUpdateRowId",
                new String[]{String.valueOf(itemUpdate.getIndex())});
    }

    /**
     * Filters on the item row's own serial, unlike getPendingUpdate, which filters on the parent
     * serial.
     */
    @Override
    public ListItemUpdate getItemUpdateById(int itemUpdateRowId)
    {
        final List<SyncItem> queryResults = queryItemUpdatesFor(null, "i.serial = :itemPendingUpdateId", new String[]{String.valueOf(itemUpdateRowId)}, true);
        return queryResults.size() != 0 ? queryResults.get(0).getDownloadItem() : null;
    }

    /**
     * Removes a parent row only after checking that neither child table still refers to it. The
     * named parameter appears twice, and SQLite binds both uses to the single argument. Callers
     * delete the child first and call this inside their own transaction.
     */
    private void deleteOrphanPendingUpdate(int pendingUpdateRowId)
    {
        final String subQuery = "SELECT d.serial FROM DocumentPendingUpdate d " +
                " WHERE d.pendingUpdateRowId = :pendingUpdateRowId " +
                " UNION " +
                " SELECT i.serial FROM ItemPendingUpdate i " +
                " WHERE i.pendingUpdateRowId = :pendingUpdateRowId";
        final Cursor cursor = db.rawQuery(subQuery, new String[]{String.valueOf(pendingUpdateRowId)});
        try
        {
            // Any remaining child keeps the parent, and nothing is deleted.
            if (cursor.getCount() > 0)
                return;

            db.delete("PendingUpdate", "serial=:pendingUpdateRowId", new String[]{String.valueOf(pendingUpdateRowId)});
        }
        finally { cursor.close(); }
    }

    /**
     * Lists the Edit updates for one list, pairing the item and document children of the same
     * parent.
     */
    @Override
    public List<SyncItem> getEditUpdates(SpList list)
    {
        final List<SyncItem> itemUpdates = queryItemUpdatesFor(list, "p.type == :edit AND p.listName = :listName", new String[]{String.valueOf(EditMode.Edit.ordinal()), list.getName()}, true);
        final List<SyncItem> documentUpdates = queryDocumentUpdates("p.type == :edit AND p.listName = :listName", new String[]{String.valueOf(EditMode.Edit.ordinal()), list.getName()}, true);
        final List<SyncItem> pendingUpdates = mergeSortedUpdates(itemUpdates, documentUpdates);
        return pendingUpdates;
    }

    /**
     * Merges two lists, each sorted by ascending parent serial as the queries return them, into
     * one sorted list. Equal serials are combined into the item entry, with the document's upload
     * item attached. For example, items [2, 5] and documents [3, 5] give 2, 3, then 5 with its
     * document. Both input lists are shortened as they are consumed.
     */
    private List<SyncItem> mergeSortedUpdates(List<SyncItem> itemUpdates, List<SyncItem> documentUpdates)
    {
        final List<SyncItem> queryResults = new ArrayList<SyncItem>();

        while (itemUpdates.size() > 0 && documentUpdates.size() > 0)
        {
            SyncItem i1 = itemUpdates.get(0), i2 = documentUpdates.get(0);
            if (i1.getLocalId() < i2.getLocalId())
            {
                queryResults.add(i1);
                itemUpdates.remove(0);
            } 
            else if (i1.getLocalId() > i2.getLocalId())
            {
                queryResults.add(i2);
                documentUpdates.remove(0);
            }
            else
            {
                i1.setUploadItem(i2.getUploadItem());
                queryResults.add(i1);
                itemUpdates.remove(0);
                documentUpdates.remove(0);
            }
        }
        
        // At most one list still has entries here, so appending it keeps the order.
        if (itemUpdates.size() > 0)
            queryResults.addAll(itemUpdates);
        else
            queryResults.addAll(documentUpdates);

        return queryResults;
    }

    /**
     * Runs the document join with the given filter and arguments. With distinctUpdates true, only
     * the first row of each parent is kept. With it false, every document row becomes its own
     * SyncItem, which getAllPendingUpdates relies on.
     */
    private List<SyncItem> queryDocumentUpdates(String filterExpression, String[] args, boolean distinctUpdates)
    {
        final String query = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " d.serial, d.contentUri, d.state, d.resourceTag, d.message " +
                " FROM PendingUpdate p " +
                " JOIN DocumentPendingUpdate d ON p.serial = d.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";

        // The filter text is spliced into the SQL, so only fixed expressions with named parameters
        // belong there; values go through args.
        final String subQuery = query.replace(":whereExpression", filterExpression);
        final Cursor cursor = db.rawQuery(subQuery, args);
        final List<SyncItem> queryResults;

        try
        {
            queryResults = new ArrayList<SyncItem>();
            int latestId = -1;
            
            while (cursor.moveToNext())
            {
                final SyncItem result = readDocumentUpdate(cursor);
                if ( !distinctUpdates || result.getLocalId() != latestId)
                {
                    queryResults.add(result);
                    latestId = result.getLocalId();
                }
            }
        }
        finally { cursor.close(); }

        return queryResults;
    }

    /**
     * Works like queryItemUpdates but returns SyncItem wrappers, passes the list through to the
     * reader and lets the caller choose whether field values are extracted.
     */
    private List<SyncItem> queryItemUpdatesFor(SpList result, String filterExpression, String[] args, boolean extractFieldValues)
    {
        String query = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " i.serial, i.attributes, i.editedAttributes, i.folder, i.contentTypeId, i.state, i.message, " +
                " i.lockedForEdit " +
                " FROM PendingUpdate p " +
                " JOIN ItemPendingUpdate i ON p.serial = i.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";

        final String subQuery = query.replace(":whereExpression", filterExpression);
        final Cursor cursor = db.rawQuery(subQuery, args);

        final List<SyncItem> queryResults;
        try
        {
            queryResults = new ArrayList<SyncItem>();
            int latestId = -1;
            
            while (cursor.moveToNext())
            {
                final SyncItem result2 = readPendingUpdateWithItem(cursor, result, extractFieldValues);
                if (result2.getLocalId() != latestId)
                {
                    queryResults.add(result2);
                    latestId = result2.getLocalId();
                }
            }
        }
        finally { cursor.close(); }

        return queryResults;
    }

    /**
     * Collects every Edit and Add update across all lists; field values are not extracted here.
     */
    @Override
    public List<SyncItem> getEditAndAddUpdates()
    {
        final String[] args = new String[]{String.valueOf(EditMode.Edit.ordinal()), String.valueOf(EditMode.Add.ordinal())};
        final List<SyncItem> itemUpdates = queryItemUpdatesFor(null, "p.type == :edit OR p.type == :add", args, false);
        final List<SyncItem> documentUpdates = queryDocumentUpdates("p.type == :edit OR p.type == :add", args, true);
        final List<SyncItem> allUpdates = mergeSortedUpdates(itemUpdates, documentUpdates);
        return allUpdates;
    }

    /**
     * Moves an item row from expectedState to newState only if it is still in expectedState, so
     * two callers cannot both win the same transition. True means exactly one row changed. The
     * reason is written to message, replacing any old message even when the reason is null.
     */
    @Override
    public boolean transitionState(int syncItemUniqueId, SyncStatus expectedState, SyncStatus newState, String documentState, String reason)
    {
        final ContentValues cv = new ContentValues();
        cv.put("state", newState.getCode());
        cv.put("message", reason);

        // The baseVersion column is touched only when a document state is given.
        if(documentState != null)
            cv.put("baseVersion", documentState);

        // Leaving Conflict for Pending also rewrites the stored attributes JSON, putting
        // documentState under the ows_owshiddenversion key. If the row is gone, false is returned
        // and no update runs.
        if(expectedState == SyncStatus.Conflict && newState == SyncStatus.Pending)
        {
            boolean success = false;
            
            final Cursor cursor = db.query("ItemPendingUpdate",
                    new String[] { "attributes" },
                    "serial = :itemPendingUpdateRowId",
                    new String[]{String.valueOf(syncItemUniqueId)},
                    null, null, null);

            try
            {
                if (cursor.moveToNext())
                {
                    final Map<String, String> serverValues = JsonCodecs.mapFromJson(cursor.getString(0));
                    serverValues.put("ows_owshiddenversion", documentState);
                    JsonCodecs.putMap(cv, "attributes", serverValues);
                    success = true;
                }
            }
            finally { cursor.close(); }

            if(!success)
            
                return false;
        }

        // The two parameters are bound in order: the row serial, then the expected state code.
        return db.update("ItemPendingUpdate",
                cv,
                "serial = :itemPendingUpdateRowId and state = :expectedCurrentState",
                new String[]{String.valueOf(syncItemUniqueId), String.valueOf(expectedState.getCode())}) == 1;
    }

    /**
     * Deletes every item row of the update's parent, whose serial is read from the retry count,
     * then deletes the parent if no document row refers to it. Returns true when at least one item
     * row existed.
     */
    @Override
    public boolean deleteItemUpdate(ListItemUpdate itemUpdate)
    {
        boolean deleted = false;
        db.beginTransaction();

        final String[] whereArgs = new String[]{String.valueOf(itemUpdate.getRetryCount())};
        final String query = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " i.serial, i.attributes, i.editedAttributes, i.folder, i.contentTypeId, i.state, i.message, " +
                " i.lockedForEdit " +
                " FROM PendingUpdate p " +
                " JOIN ItemPendingUpdate i ON p.serial = i.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";

        Cursor cursor = null;
        int count;
        try
        {
            cursor = db.rawQuery(query.replace(":whereExpression", "i.pendingUpdateRowId = :pendingUpdateRowId"), whereArgs);

            if (cursor.moveToNext())
            {
                db.delete("ItemPendingUpdate", "pendingUpdateRowId = :pendingUpdateRowId", whereArgs);
                deleteOrphanPendingUpdate(itemUpdate.getRetryCount());
            }

            // Read before the cursor closes; it counts the rows found before the delete ran.
            count = cursor.getCount();

            db.setTransactionSuccessful();
        }
        finally
        {
            if (cursor != null) cursor.close();
            db.endTransaction();
        }

        if (count > 0)
        {
            deleted = true;
        }

        return deleted;
    }

    /**
     * Creates an Add parent with no item id, plus its item row, in one transaction. It then
     * re-reads the parent so the result carries the parsed ListItemUpdate. The new row starts
     * Pending and unlocked, with no stored attributes.
     */
    @Override
    public SyncItem addItemUpdate(String listName, String folderPath, String contentTypeId, Map<String, Object> attributes)
    {
        db.beginTransaction();
        try
        {
            final SyncItem pending = new SyncItem();
            pending.setRemoteUrl(listName);
            pending.setEditMode(EditMode.Add);
            insertPendingUpdate(pending);
            final ContentValues cv = buildItemValues(pending, listName, folderPath, contentTypeId, attributes);
            db.insertOrThrow("ItemPendingUpdate", null, cv);
            // Read inside the transaction, so the uncommitted rows are visible on the same
            // connection.
            final SyncItem result = getPendingUpdate(pending.getLocalId());
            db.setTransactionSuccessful();
            return result;
        }
        finally { db.endTransaction(); }
    }

    /**
     * Replaces editedAttributes on every item row of the parent; if there is no row, nothing
     * changes and no error is raised.
     */
    private void updateEditedAttributes(int pendingUpdateId, Map<String, Object> attributeObjects)
    {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("editedAttributes", FieldValues.serializeMap(attributeObjects));
        db.update("ItemPendingUpdate", contentValues, "pendingUpdateRowId=:pendingUpdateId", new String[]{String.valueOf(pendingUpdateId)});
    }

    /**
     * Saves new field values for a parent. When its document is held as WaitingForRequiredFields,
     * the document moves to Pending in the same transaction as the field save, so neither change
     * lands alone. Returns the reloaded update.
     */
    @Override
    public SyncItem updateItemAttributes(int pendingUpdateId, Map<String, Object> attributeObjects)
    {
        final SyncItem pendingUpdate = getPendingUpdate(pendingUpdateId);
        final DocumentReference document = pendingUpdate.getUploadItem();

        if (document != null && document.getStatus() == SyncStatus.WaitingForRequiredFields)
        {
            document.setStatus(SyncStatus.Pending);
            db.beginTransaction();
            try
            {
                saveDocumentRow(document, pendingUpdateId, false);
                updateEditedAttributes(pendingUpdateId, attributeObjects);
                db.setTransactionSuccessful();
            }
            finally { db.endTransaction(); }
        }
        else
        {
            updateEditedAttributes(pendingUpdateId, attributeObjects);
        }

        return getPendingUpdate(pendingUpdateId);
    }

    /**
     * Claims a Pending item row for processing, with transitionState as the compare-and-set step.
     */
    @Override
    public ListItemUpdate startProcessing(int pendingId)
    {
        ListItemUpdate queryResult = null;

        db.beginTransaction();
        try
        {
            final ListItemUpdate itemUpdate = getItemUpdateById(pendingId);
            
            // Commits only when an unlocked item row was found and it was still Pending. A
            // locked, missing or already taken row returns null and leaves the state unchanged.
            if (itemUpdate != null && !itemUpdate.isDirty()
                    && transitionState(pendingId, SyncStatus.Pending, SyncStatus.Processing, null, null))
            {
                // Brings the in-memory copy in line with the row just written.
                itemUpdate.setStatus(SyncStatus.Processing);
                queryResult = itemUpdate;
                db.setTransactionSuccessful();
            }
        }
        finally { db.endTransaction(); }

        return queryResult;
    }

    /**
     * Queues a file for upload against its URI. With forceTagResolution, the document's resource
     * tag is filled in first, and that step throws if no tag can be found.
     */
    @Override
    public synchronized void saveDocumentFile(DocumentReference doc, File binary, boolean forceTagResolution) throws DataAdapterException
    {
        if (forceTagResolution)
            resolveResourceTag(doc);

        storeDocumentFile(doc, binary);
    }

    /**
     * Inserts a new document row as WaitingFile, moves the file into the row's folder and marks it
     * Pending. It then drops every other queued row for the same URI that is not Processing. If
     * the move fails, the new row and its folder are removed and the error is rethrown; the source
     * file is deleted in every case.
     */
    private void storeDocumentFile(DocumentReference doc, File binary) throws DataAdapterException
    {
        doc.setStatus(SyncStatus.WaitingFile);

        final String signature = CacheManager.getItemIdOf(doc.getUri());
        SyncItem pendingItemUpdate = findPendingUpdate(signature, true);
        if (pendingItemUpdate != null)
        {
            // Joins the existing parent for the item, and reuses the URI of that parent's first
            // document when it has one.
            doc.setCount(pendingItemUpdate.getLocalId());

            if (pendingItemUpdate.getUploadItem() != null)
                doc.setUri(pendingItemUpdate.getUploadItem().getUri().toString());
        }

        // The insert assigns the row serial that names the file's folder, so it must happen before
        // the path is computed.
        saveDocumentRow(doc, doc.getCount(), true);
        final String destination = getDocumentFilePath(doc);
        final File target = new File(destination);

        try
        {
        	FileUtils.createParentDirectories(target);
            FileUtils.moveFile(binary, destination);
            doc.setStatus(SyncStatus.Pending);
            updateDocumentRow(doc);
        }
        catch (IOException e)
        {
            discardDocumentUpdate(doc, true);
            throw new DataAdapterException(e);
        }
        finally
        {
        	FileUtils.deleteIfExists(binary);
        }

        for (SyncItem anotherPendingUpdate : getAllPendingUpdates())
        {
            final DocumentReference newDocument = anotherPendingUpdate.getUploadItem();

            // Skips the row just stored.
            if (newDocument.getIndex() == doc.getIndex())
            
                continue;

            if (!newDocument.getUri().equals(doc.getUri()))
            
                continue;

            // A row that is being uploaded is left alone.
            if (newDocument.getStatus() == SyncStatus.Processing)
            
                continue;

            // A dropped row in Conflict first passes its message, state and title on to the new
            // row, so the conflict is kept.
            if (newDocument.getStatus() == SyncStatus.Conflict)
            {
                doc.setMessage(newDocument.getMessage());
                doc.setStatus(SyncStatus.Conflict);
                doc.setTitle(newDocument.getTitle());
                updateDocumentRow(doc);
            }

            discardDocumentUpdate(newDocument, true);
        }
    }

    /**
     * Fills the document's title with a resource tag. The tag is built from the cache path when
     * that resolves; otherwise it is copied from a queued row with the same URI. With neither, the
     * method logs and throws.
     */
    private void resolveResourceTag(DocumentReference doc) throws DataAdapterException
    {
        final String signature = getItemIdFromPath(doc.getUri());
        if (signature != null)
        {
            doc.setTitle(signature);
        }
        else
        {
            final DocumentReference savedDocument = findDocumentUpdate(doc.getUri(), null);

            if (savedDocument == null)
            {
                Log.e("PendingItemUpdatesDA", "Could not find the RT for this pending update: " + doc.getUri());
                throw new DataAdapterException(ResourceStrings.getString2(R.string.generic_application_error));
            }

            doc.setTitle(savedDocument.getTitle());
        }
    }

    /**
     * Returns null when the cache path for the URI cannot be resolved.
     */
    private String getItemIdFromPath(Uri uri)
    {
        String pathSegments;
        try
        {
            pathSegments = uriResolver.resolveCachePath(uri);
        }
        catch (FileNotFoundException e)
        {
            Log.e("PendingItemUpdatesDA", e.getMessage(), e);
            return null;
        }
        final String[] segments = org.apache.commons.lang3.StringUtils.split(pathSegments, '/');
        // Uses the two segments before the last one
        final int index = segments.length - 1 - 1;
        // For example, the cache path a/b/c/d/file.txt splits into five segments, index is 3, and
        // segments c and d are passed to buildSignature.
        return Utilities.buildSignature(segments[index - 1], segments[index]);
    }

    /**
     * Writes one document row in its own nested transaction. The parent is documentId when it is
     * positive. Otherwise it is looked up from the document's count, and if that fails a new Edit
     * parent is created from the URI's item id and list name, with its serial written back into
     * the count. An insert sets the document's index to the new serial; an update matches on that
     * index.
     */
    private void saveDocumentRow(DocumentReference document, int documentId, boolean isInsert)
    {
        db.beginTransaction();
        try
        {
            final ContentValues cv = new ContentValues();
            cv.put("contentUri", document.getUri().toString());
            cv.put("state", document.getStatus().getCode());

            String title = document.getTitle();
            // A null tag is stored as an empty string, and readDocumentRow turns the empty string
            // back into null.
            cv.put("resourceTag", title == null ? "" : title);
            cv.put("message", document.getMessage());

            if (documentId > 0)
            {
                cv.put("pendingUpdateRowId", documentId);
            }
            else
            {
                SyncItem pendingItemUpdate = getPendingUpdate(document.getCount());

                if (pendingItemUpdate == null)
                {
                    pendingItemUpdate = new SyncItem();
                    pendingItemUpdate.setTitle(CacheManager.getItemIdOf(document.getUri()));
                    pendingItemUpdate.setRemoteUrl(CacheManager.getListNameOf(document.getUri()));
                    pendingItemUpdate.setEditMode(EditMode.Edit);
                    insertPendingUpdate(pendingItemUpdate);
                }

                cv.put("pendingUpdateRowId", pendingItemUpdate.getLocalId());
                document.setCount(pendingItemUpdate.getLocalId());
            }

            if (isInsert)
            {
                document.setIndex((int)db.insertOrThrow("DocumentPendingUpdate", null, cv));
            }
            else
            {
                db.update("DocumentPendingUpdate", cv, "serial = :serial", new String[]{String.valueOf(document.getIndex())});
            }

            db.setTransactionSuccessful();
        }
        finally { db.endTransaction(); }
    }

    /**
     * Builds <pending dir>/<row serial>/<last URI segment>. For example, index 42 and a URI ending
     * in report.docx give .../42/report.docx. Each row has its own folder, so deleting that folder
     * removes only this row's file.
     */
    @Override
    public synchronized String getDocumentFilePath(DocumentReference doc)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(PathUtils.getPendingUpdatesDir(context)).append(File.separator)
                .append(doc.getIndex()).append(File.separator)
                .append(UriUtils.getLastPathSegment(UriHelper.normalizeUri(doc.getUri()).toString()));
        return sb.toString();
    }

    /**
     * Uses the newest row for the URI, and returns null when none is queued.
     */
    @Override
    public synchronized String getDocumentFilePathByUri(Uri uri)
    {
        final DocumentReference result = findLatestDocumentUpdate(uri);
        return result != null ? getDocumentFilePath(result) : null;
    }

    private DocumentReference findLatestDocumentUpdate(Uri uri)
    {
        return findDocumentUpdate(uri, "serial DESC");
    }

    /**
     * Updates the row by its index, under the parent held in its count.
     */
    @Override
    public void updateDocumentRow(DocumentReference document)
    {
        saveDocumentRow(document, document.getCount(), false);
    }

    /**
     * Removes both children of a pending update in one transaction. The document file is deleted
     * only after the transaction ends without throwing.
     */
    @Override
    public void discardPendingUpdate(SyncItem pendingItemUpdate)
    {
        db.beginTransaction();
        try
        {
            deleteItemUpdate(pendingItemUpdate.getDownloadItem());
            deleteDocumentRow(pendingItemUpdate.getUploadItem());
            db.setTransactionSuccessful();
        }
        finally { db.endTransaction(); }

        deleteDocumentFile(pendingItemUpdate.getUploadItem());
    }

    /**
     * Deletes the document row and, if no child remains, its parent, in one transaction. The file
     * and its folder are removed too when deleteArtifacts is set; callers that have already moved
     * the file elsewhere pass false.
     */
    @Override
    public void discardDocumentUpdate(DocumentReference document, boolean deleteArtifacts)
    {
        db.beginTransaction();
        try
        {
            deleteDocumentRow(document);
            deleteOrphanPendingUpdate(document.getCount());
            db.setTransactionSuccessful();
        }
        finally { db.endTransaction(); }

        if (deleteArtifacts)
        {
            deleteDocumentFile(document);
        }
    }

    private void deleteDocumentRow(DocumentReference document)
    {
        db.delete("DocumentPendingUpdate", "serial=:rowId", new String[]{String.valueOf(document.getIndex())});
    }

    /**
     * Deletes the row's file and then its whole serial-named folder. Failures are only logged, so
     * callers never see them.
     */
    private void deleteDocumentFile(DocumentReference document)
    {
        final String destination = getDocumentFilePath(document);
        final File target = new File(destination);
        boolean deleted = target.delete();

        if (!deleted)
        {
            Log.e("PendingItemUpdatesDA", "Failed to move delete pending update's file " + document.getIndex());
        }

        deleted = FileUtils.deleteRecursively(new File(target.getParent()));

        if (!deleted)
        {
            Log.e("PendingItemUpdatesDA", "Cleanup failed: unable to delete uploaded file\'s directory");
        }
    }

    /**
     * The filter 1 matches every document row and distinct is off, so each document row yields its
     * own SyncItem, in parent serial order. Parents without a document child do not appear.
     */
    private List<SyncItem> getAllPendingUpdates()
    {
        final List<SyncItem> allUpdates = queryDocumentUpdates("1", new String[0], false);
        return allUpdates;
    }

    /**
     * Returns the document updates whose status equals any of the given states; passing no states
     * gives an empty list.
     */
    @Override
    public synchronized List<SyncItem> getUpdatesByState(SyncStatus... states)
    {
        final ArrayList<SyncItem> updatesWithState = new ArrayList<SyncItem>();

        for (final SyncItem update : getAllPendingUpdates())
        {
            final SyncStatus updateState = update.getUploadItem().getStatus();

            for (final SyncStatus stateDef : states)
            {
                if (updateState.equals(stateDef))
                {
                    updatesWithState.add(update);
                    break;
                }
            }
        }

        return updatesWithState;
    }

    /**
     * Narrows getUpdatesByState to one state and to parents whose list name equals listName
     * exactly.
     */
    @Override
    public List<SyncItem> getUpdatesForListByState(String listName, final SyncStatus state) {

        List<SyncItem> updatesWithState = getUpdatesByState(state);
        ArrayList<SyncItem> targetUpdates = new ArrayList<SyncItem>();

        for (final SyncItem update : updatesWithState)
        {
            if(update.getRemoteUrl().equals(listName)) 
            {
                targetUpdates.add(update);
            }
        }
        return targetUpdates;
    }

    /**
     * Returns the first document row stored for the exact URI string under the given ordering, or
     * null. Callers pass serial ASC for the oldest row, serial DESC for the newest, or null to
     * take whatever row SQLite yields first.
     */
    public DocumentReference findDocumentUpdate(final Uri uri, final String orderByExpression)
    {
        DocumentReference documentReference = null;

        final String query = SQLiteQueryBuilder.buildQueryString(false, 
                "DocumentPendingUpdate", 
                documentColumns, 
                "contentUri=:contentUri", 
                null, null, 
                orderByExpression, 
                null);
        final Cursor cursor = db.rawQuery(query, new String[]{uri.toString()});

        try
        {
            if (cursor.moveToNext())
            {
                documentReference = readDocumentRow(cursor);
            }
        }
        finally { cursor.close(); }

        return documentReference;
    }

    /**
     * Reads a row in documentColumns order. equals is called on the resource tag, so that column
     * must hold a string; saveDocumentRow stores an empty string in place of null.
     */
    private DocumentReference readDocumentRow(Cursor cursor)
    {
        final DocumentReference reference = new DocumentReference();
        reference.setIndex(cursor.getInt(0));
        reference.setCount(cursor.getInt(1));
        reference.setUri(cursor.getString(2));
        reference.setStatus(SyncStatus.fromCode(cursor.getInt(3)));

        final String title = cursor.getString(4);
        final String resolvedTitle = title.equals("") ? null : title;

        reference.setTitle(resolvedTitle);
        reference.setMessage(cursor.getString(5));
        return reference;
    }

    /**
     * Queues a new document for upload in one transaction: it prepares the row, moves the file in,
     * then removes older queued rows for the same URI under the same parent. When the content type
     * reports matching fields for the title, the row waits as WaitingForRequiredFields instead of
     * Pending. Any exception leaves the transaction unmarked, so all row changes roll back.
     */
    @Override
    public synchronized SyncItem createDocumentUpdate(SpList site, String remotePath, String binaryPath, String resourceTitle, ContentType contentType) throws DataAdapterException
    {
        SyncItem pendingItem = null;
        try
        {
            db.beginTransaction();
            pendingItem = prepareDocumentUpdate(site, remotePath, contentType, resourceTitle);
            moveFileIntoPlace(pendingItem, binaryPath, contentType.hasMatchingFields(resourceTitle));
            resolveConflicts(pendingItem);
            db.setTransactionSuccessful();
        }
        finally { db.endTransaction(); }

        return pendingItem;
    }

    /**
     * Builds the document's content URI and finds the newest queued row for it. A row being
     * processed blocks the new upload; otherwise its parent is reused. With no parent found, a new
     * Add item update is created from the content type's field values for the title. A new
     * WaitingFile document row is then inserted under the parent.
     */
    private SyncItem prepareDocumentUpdate(SpList site, String remotePath, ContentType contentType, String resourceTitle) throws DataAdapterException
    {
        Uri itemUri;
        try
        {
            itemUri = UriHelper.buildContentUri(uriResolver, site, remotePath, resourceTitle);
        }
        catch (URISyntaxException e)
        {
            throw new DataAdapterException(e);
        }

        SyncItem pendingItem = null;
        final DocumentReference document = findLatestDocumentUpdate(itemUri);

        if (document != null)
        {
            if (document.getStatus() == SyncStatus.Processing)
            
                throw new DataAdapterException(ResourceStrings.getString2(R.string.lock_error_document_already_locked));

            pendingItem = getPendingUpdate(document.getCount());
        }

        if (pendingItem == null)
        {
            final Map<String, Object> attributes = contentType.buildFieldValues(resourceTitle);
            pendingItem = addItemUpdate(site.getName(), remotePath, contentType.getId(), attributes);
        }

        final int pendingId = pendingItem.getLocalId();
        final DocumentReference newDocument = new DocumentReference();
        newDocument.setCount(pendingId);
        newDocument.setUri(itemUri.toString());
        newDocument.setStatus(SyncStatus.WaitingFile);
        saveDocumentRow(newDocument, pendingId, true);
        pendingItem.setUploadItem(newDocument);
        return pendingItem;
    }

    /**
     * Moves the file into the row's folder and records the waiting status. On an I/O error the row
     * and folder are discarded and the error is rethrown; the source file is deleted either way.
     */
    private void moveFileIntoPlace(final SyncItem pendingItem, final String binaryPath, boolean isNewWithMetadata) throws DataAdapterException
    {
        final DocumentReference pendingDocument = pendingItem.getUploadItem();
        final String destination = getDocumentFilePath(pendingDocument);
        final File target = new File(destination);
        final File binary = new File(binaryPath);

        try
        {
        	FileUtils.createParentDirectories(target);
            FileUtils.moveFile(binary, destination);

            if (isNewWithMetadata) {
                pendingDocument.setStatus(SyncStatus.WaitingForRequiredFields);
            } else {
                pendingDocument.setStatus(SyncStatus.Pending);
            }

            saveDocumentRow(pendingDocument, pendingItem.getLocalId(), false);
        }
        catch (IOException e)
        {
            discardDocumentUpdate(pendingDocument, true);
            throw new DataAdapterException(e);
        }
        finally
        {
        	FileUtils.deleteIfExists(binary);
        }
    }

    /**
     * Finds other rows under the same parent with the same URI that are not being processed,
     * removes their files and rows, and passes any conflict on to the new row. When several rows
     * are in Conflict, the one with the highest serial wins, because rows arrive in serial order
     * and each overwrites the last. For example, rows 4 and 7 give a delete filter serial in (...)
     * listing 4 and 7.
     */
    private void resolveConflicts(final SyncItem newPendingItem)
    {
        final DocumentReference newDocument = newPendingItem.getUploadItem();
        // The argument order matches :state, :contentUri and :serial, which follow the parent id
        // that queryDocumentsByPendingId puts first.
        final String[] args = new String[]{String.valueOf(SyncStatus.Processing.getCode()), newDocument.getUri().toString(), String.valueOf(newDocument.getIndex())};
        final String whereExpression = "state != :state AND contentUri = :contentUri AND serial != :serial";
        final List<DocumentReference> pendingUpdates = queryDocumentsByPendingId(newPendingItem.getLocalId(), whereExpression, args);

        final Map<String, DocumentReference> conflicts = new HashMap<String, DocumentReference>();
        DocumentReference conflictDocument = null;

        for (DocumentReference pendingUpdate : pendingUpdates)
        {
            if (pendingUpdate.getStatus() == SyncStatus.Conflict)
            
                conflictDocument = pendingUpdate;

            conflicts.put(String.valueOf(pendingUpdate.getIndex()), pendingUpdate);
        }

        if (conflictDocument != null)
        {
            newDocument.setMessage(conflictDocument.getMessage());
            newDocument.setStatus(SyncStatus.Conflict);
            newDocument.setTitle(conflictDocument.getTitle());
            updateDocumentRow(newDocument);
        }

        if (conflicts.size() > 0)
        {
            for (DocumentReference conflict : conflicts.values())
            
                deleteDocumentFile(conflict);

            final String deleteExpression = "serial in (" + StringUtils.join(conflicts.keySet().iterator(), ", ") + ")";
            db.delete("DocumentPendingUpdate", deleteExpression, null);
        }
    }

    /**
     * Prefixes the parent filter to the given expression and the parent id to the given args, so
     * the parent id binds first. Results come in serial order.
     */
    private synchronized List<DocumentReference> queryDocumentsByPendingId(int pendingUpdateId, String whereExpression, String[] args)
    {
        whereExpression = "pendingUpdateRowId = :pendingUpdateRowId AND " + whereExpression;
        final String query = SQLiteQueryBuilder.buildQueryString(false, "DocumentPendingUpdate", documentColumns, whereExpression, null, null, "serial", null);

        final String[] allArgs = ArrayUtils.addAll(new String[]{String.valueOf(pendingUpdateId)}, args);
        final Cursor cursor = db.rawQuery(query, allArgs);
        final List<DocumentReference> queryResults;

        try
        {
            queryResults = new ArrayList<DocumentReference>();

            while (cursor.moveToNext())
            
                queryResults.add(readDocumentRow(cursor));
        }
        finally { cursor.close(); }

        return queryResults;
    }

    /**
     * Marks the processing row for the URI as Error with the given message.
     */
    @Override
    public synchronized boolean markDocumentError(Uri resourceName, String state)
    {
       return setDocumentState(resourceName, SyncStatus.Error, null, state);
    }

    /**
     * Writes Error and the message straight to the row, without the processing check used by
     * markDocumentError.
     */
    @Override
    public synchronized void setErrorState(DocumentReference payload, String state)
    {
        payload.setStatus(SyncStatus.Error);
        payload.setMessage(state);
        updateDocumentRow(payload);
    }

    /**
     * Marks the processing row as Conflict and keeps the base version in its resource tag.
     */
    @Override
    public synchronized boolean markDocumentConflict(Uri resourceName, String baseVersion, String state)
    {
        return setDocumentState(resourceName, SyncStatus.Conflict, baseVersion, state);
    }

    /**
     * Returns a processing row to Pending, or drops it when another row for the URI is queued.
     */
    @Override
    public synchronized boolean markDocumentPending(Uri resourceName, String state)
    {
        return setDocumentState(resourceName, SyncStatus.Pending, null, state);
    }

    /**
     * Returns false when no row for the URI is being processed. If several rows are processing,
     * the last one in serial order is used, because each match overwrites the previous one.
     */
    private boolean setDocumentState(Uri resourceName, SyncStatus state, String baseVersion, String errorMessage)
    {
        DocumentReference failingDocument = null;
        DocumentReference conflictDocument = null;

        // Finds the update being processed for this URI and any other update for the same URI
        for (SyncItem pendingItem : getAllPendingUpdates())
        {
            final DocumentReference currentDocument = pendingItem.getUploadItem();

            if (currentDocument.getUri().equals(resourceName))
            {
                if (currentDocument.getStatus() == SyncStatus.Processing)
                    failingDocument = currentDocument;
                else
                    conflictDocument = currentDocument;
            }
        }

        if (failingDocument == null)
        
            return false;

        // When another queued row for the URI exists, the processing row is dropped with its file
        // and the other row stays untouched, instead of the state changing.
        if (conflictDocument != null)
        {
            discardDocumentUpdate(failingDocument, true);
        }
        else
        {
            failingDocument.setStatus(state);

            if (state == SyncStatus.Conflict)
            
                failingDocument.setTitle(baseVersion);

            failingDocument.setMessage(errorMessage);
            updateDocumentRow(failingDocument);
        }

        return true;
    }

    /**
     * Repoints queued documents from oldUri to newUri and moves the file to match. Every document
     * row under any parent whose item id is that of oldUri gets the new URI. Nothing happens when
     * no row exists for oldUri, and an I/O error rolls the update back and is rethrown.
     */
    @Override
    public synchronized void replaceDocumentUri(Uri oldUri, Uri newUri) throws DataAdapterException
    {
        final String source = getDocumentFilePathByUri(oldUri);
        if (source != null)
        {
            final ContentValues cv = new ContentValues();
            cv.put("contentUri", newUri.toString());
            db.beginTransaction();

            try
            {
                final String signature = CacheManager.getItemIdOf(oldUri);
                db.update("DocumentPendingUpdate", 
                        cv, 
                        "pendingUpdateRowId IN (SELECT serial FROM PendingUpdate WHERE itemId = :itemUniqueId)", 
                        new String[]{signature});
                // Looked up after the update, so the rows now carry newUri and the path ends in
                // the new URI's last segment.
                final String destination = getDocumentFilePathByUri(newUri);
                FileUtils.moveFile(new File(source), destination);
                db.setTransactionSuccessful();
            }
            catch(IOException e)
            {
                throw new DataAdapterException(e);
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Builds an ItemTally from a list's queued updates, which are read as lightweight rows
     * carrying only ids and states.
     */
    @Override
    public synchronized ItemTally getListUpdates(String listName)
    {
        final List<SyncStatus> downloadStates = new ArrayList<SyncStatus>();
        final List<EditMode> editModes = new ArrayList<EditMode>();

        final List<SyncItem> allItems = getAllUpdatesForList(listName);

        for (SyncItem ui : allItems)
        {
            downloadStates.add(ui.getStatus());
            editModes.add(ui.getEditMode());
        }

        return new ItemTally(allItems);
    }

    /**
     * Merges the item and document children of one list in parent order; entries carry no parsed
     * fields.
     */
    private List<SyncItem> getAllUpdatesForList(final String listName)
    {
        final String whereExpression = "p.listName = :listName";
        final String[] args = new String[]{listName};
        final List<SyncItem> itemUpdates = queryItemUpdatesWhere(whereExpression, args);
        final List<SyncItem> documentUpdates = queryDocumentUpdatesWhere(whereExpression, args);
        final List<SyncItem> pendingUpdates = mergeSortedUpdates(itemUpdates, documentUpdates);
        return pendingUpdates;
    }

    /**
     * Reads the parent columns plus the item row's serial and state. The serial is aliased to
     * i_serial because p.serial has the same name, and it is looked up by that alias. One entry
     * per parent is kept.
     */
    private List<SyncItem> queryItemUpdatesWhere(String filterExpression, String[] args)
    {
        String query = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " i.serial AS i_serial, i.state " +
                " FROM PendingUpdate p " +
                " JOIN ItemPendingUpdate i ON p.serial = i.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";

        final String subQuery = query.replace(":whereExpression", filterExpression);
        final Cursor cursor = db.rawQuery(subQuery, args);

        final List<SyncItem> queryResults;
        try
        {
            queryResults = new ArrayList<SyncItem>();
            int latestId = -1;
            
            while (cursor.moveToNext())
            {
                final SyncItem result = readPendingUpdate(cursor);
                final ListItemUpdate itemUpdate = new ListItemUpdate(null, null);
                // Each row gets a placeholder ListItemUpdate holding only the item row serial and
                // state.
                itemUpdate.setIndex(cursor.getInt(cursor.getColumnIndex("i_serial")));
                itemUpdate.setStatus(SyncStatus.fromCode(cursor.getInt(cursor.getColumnIndex("state"))));
                result.setDownloadItem(itemUpdate);

                if (result.getLocalId() != latestId)
                {
                    queryResults.add(result);
                    latestId = result.getLocalId();
                }
            }
        }
        finally { cursor.close(); }

        return queryResults;
    }

    /**
     * The document counterpart of queryItemUpdatesWhere: the serial is aliased to d_serial, and a
     * placeholder DocumentReference holds only the serial and state.
     */
    private List<SyncItem> queryDocumentUpdatesWhere(String filterExpression, String[] args)
    {
        String query = "SELECT p.serial, p.type, p.itemId, p.listName, " +
                " d.serial AS d_serial, d.state " +
                " FROM PendingUpdate p " +
                " JOIN DocumentPendingUpdate d ON p.serial = d.pendingUpdateRowId " +
                " WHERE :whereExpression " +
                " ORDER BY p.serial ";

        final String subQuery = query.replace(":whereExpression", filterExpression);
        final Cursor cursor = db.rawQuery(subQuery, args);

        final List<SyncItem> queryResults;
        try
        {
            queryResults = new ArrayList<SyncItem>();
            int latestId = -1;
            
            while (cursor.moveToNext())
            {
                final SyncItem result = readPendingUpdate(cursor);
                final DocumentReference documentReference = new DocumentReference();
                documentReference.setIndex(cursor.getInt(cursor.getColumnIndex("d_serial")));
                documentReference.setStatus(SyncStatus.fromCode(cursor.getInt(cursor.getColumnIndex("state"))));
                result.setUploadItem(documentReference);

                if (result.getLocalId() != latestId)
                {
                    queryResults.add(result);
                    latestId = result.getLocalId();
                }
            }
        }
        finally { cursor.close(); }

        return queryResults;
    }

    /**
     * Builds an item row for a new Add: Pending and unlocked, with no itemid and no stored
     * attributes, and the edited attributes serialized under the given parent.
     */
    private ContentValues buildItemValues(SyncItem update, String listName, String folderPath, String contentTypeId, Map<String, Object> attributes)
    {
        final ContentValues cv = new ContentValues();
        cv.put("listname", listName);
        cv.put("pendingUpdateRowId", update.getLocalId());
        cv.put("folder", folderPath);
        cv.put("editedAttributes", FieldValues.serializeMap(attributes));
        cv.put("contentTypeId", contentTypeId);
        cv.put("state", SyncStatus.Pending.getCode());
        cv.put("lockedForEdit", 0);
        return cv;
    }

    /**
     * Completes an upload whose resource tag names the new item. The tag is formatted into a
     * signature, which is used to build the cached item URI. When no signature results or building
     * fails, the target is null and the file is not handed to the cache, but the queue row is
     * still finished.
     */
    @Override
    public synchronized boolean submitUploadedFile(Uri resourceUri, SpList site, UploadResult uploadResult)
    {
        Uri resourceName = null;
        final String signature = Utilities.formatSignature(uploadResult.getResourceTag());
        if (signature != null)
        {
            final URI uri = URI.create(UriHelper.normalizeUri(resourceUri).toString());
            try { resourceName = UriHelper.buildUriWithId(uriResolver, uri, site, signature); }
            catch (URISyntaxException e) { ExceptionLogger.logError("PendingItemUpdatesDA", e); }
        }
        return finishUpload(resourceUri, resourceName, uploadResult);
    }

    /**
     * Completes an upload that keeps its URI, so the same URI both finds the row and names the
     * cache target.
     */
    @Override
    public synchronized boolean submitUploadResult(Uri resourceName, UploadResult uploadResult)
    {
        return finishUpload(resourceName, resourceName, uploadResult);
    }

    /**
     * Finishes the oldest queued row for resourceUri, which must be Processing; otherwise it
     * returns false and nothing changes. The row is discarded without its file, then the file is
     * handed to the cache for targetUri and its folder is removed. A caching failure is only
     * logged, and the result is true once the row is gone.
     */
    private boolean finishUpload(Uri resourceUri, Uri targetUri, UploadResult uploadResult)
    {
        DocumentReference pendingDoc = null;

        boolean success = false;
        db.beginTransaction();
        try
        {
            // Uses the oldest row for the URI.
            DocumentReference pendingDocument = getDocumentUpdate(resourceUri);

            if (pendingDocument == null)
            
                return success;

            if (pendingDocument.getStatus() != SyncStatus.Processing)
            
                return success;

            discardDocumentUpdate(pendingDocument, false);

            String resourceTag = null;
            if (uploadResult != null)
            
                resourceTag = uploadResult.getResourceTag();

            // The oldest remaining document row for the same URI, if one exists, takes the resource
            // tag of the version just uploaded.
            setDocumentResourceTag(resourceUri, resourceTag);

            db.setTransactionSuccessful();
            pendingDoc = pendingDocument;
        }
        finally { db.endTransaction(); }

        // Computed after the row is deleted, from the serial still held in the object.
        final String path = getDocumentFilePath(pendingDoc);
        try
        {
            if (targetUri != null)
            {
	            // The finally block below removes the folder even after this returns, so whatever
	            // storeCachedFile needs from the file has to happen before it returns.
	            uriResolver.storeCachedFile(targetUri, path, uploadResult);
	            return true;
	        }
        }
        catch (DataAdapterException e)
        {
            Log.e("PendingItemUpdatesDA", "Failed to move uploaded file to cache location", e);
        }
        finally
        {
	        File target = new File(path);
            final boolean deleted = FileUtils.deleteRecursively(new File(target.getParent()));

            if (!deleted)
            
                Log.e("PendingItemUpdatesDA", "Cleanup failed: unable to delete uploaded file\'s directory");            
        }

        return true;
    }

    /**
     * The oldest row for the URI; finishUpload and convertDocumentAddToEdit rely on this ordering.
     */
    @Override
    public DocumentReference getDocumentUpdate(Uri uri)
    {
        return findDocumentUpdate(uri, "serial ASC");
    }

    /**
     * Sets the tag on the oldest remaining row for the URI, if there is one; a null tag is stored
     * as an empty string.
     */
    private void setDocumentResourceTag(Uri uri, String title)
    {
        DocumentReference documentReference = getDocumentUpdate(uri);
        if (documentReference != null)
        {
            documentReference.setTitle(title);
            updateDocumentRow(documentReference);
        }
    }

    /**
     * Turns a finished Add into Edit updates on the destination item in one transaction. Field
     * edits move onto the destination's item row, the file moves onto a document row for the
     * destination URI, and the Add rows are removed. Returns the destination's update with its
     * document attached.
     */
    @Override
    public SyncItem convertAddToEdit(SyncItem item, SharePointItem destination) throws DataAdapterException
    {
        DocumentReference documentUpdate = item.getUploadItem();
        ListItemUpdate itemUpdate = item.getDownloadItem();
        SyncItem result;

        try
        {
            db.beginTransaction();
            convertItemAddToEdit(itemUpdate, destination);
            convertDocumentAddToEdit(documentUpdate, destination);
            result = findPendingUpdate(destination.getUrl(), true);
            db.setTransactionSuccessful();
        } 
        finally {  db.endTransaction(); }

        return result;
    }

    /**
     * When the Add has edits, any existing edit row of the destination is locked so that
     * saveItemEdit may overwrite it. With no existing row, lockItem returns null and saveItemEdit
     * inserts one. The Add's item rows are then deleted; a null update is only logged.
     */
    private void convertItemAddToEdit(ListItemUpdate itemUpdate, SharePointItem destination) throws DataAdapterException
    {
        if(itemUpdate == null)
            Log.e("PendingItemUpdatesDA", "Item Pending Update is null when trying to transform a Pending Update from ADD into EDIT");
        else
        {
            Map<String, Object> fieldValues = itemUpdate.getFieldValues();
            if (fieldValues != null && fieldValues.size() > 0)
            {
                // Needed because saveItemEdit overwrites an existing row only while it is locked.
                lockItem(destination.getItemId(), destination.getSite());
                saveItemEdit(destination, fieldValues);
            }

            deleteItemUpdate(itemUpdate);
        }
    }

    /**
     * Builds the destination URI and reuses the oldest queued row for it, or a fresh reference.
     * The tag and message are taken from the Add's document. storeDocumentFile then inserts a new
     * row and moves the Add's file into it; an older row for that URI is dropped in its loop
     * unless it is processing.
     */
    private void convertDocumentAddToEdit(DocumentReference documentUpdate, SharePointItem destination) throws DataAdapterException
    {
        if(documentUpdate == null)
            Log.e("PendingItemUpdatesDA", "Document Pending Update is null when trying to transform a Pending Update from ADD into EDIT");
        else
        {
            Uri destinationUri;
            try
            {
                destinationUri = UriHelper.buildUri(uriResolver, destination);
            }
            catch (URISyntaxException e)
            {
                throw new DataAdapterException(e);
            }

            DocumentReference documentResult = getDocumentUpdate(destinationUri);
            if (documentResult == null)
            {
                documentResult = new DocumentReference();
                documentResult.setUri(destinationUri.toString());
            }

            documentResult.setTitle(documentUpdate.getTitle());
            documentResult.setMessage(documentUpdate.getMessage());
            final String pendingFilePath = getDocumentFilePath(documentUpdate);
            storeDocumentFile(documentResult, new File(pendingFilePath));
            // The Add's URI differs from the destination's, so the loop in storeDocumentFile did
            // not remove this row. Its file has already been moved, hence no artifact deletion.
            discardDocumentUpdate(documentUpdate, false);
        }
    }
}
