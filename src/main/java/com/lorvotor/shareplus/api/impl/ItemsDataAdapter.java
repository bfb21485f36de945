/*
 * Keeps an offline copy of each list's items in its own SQLite table and reads them back as
 * SharePointItem objects. syncSite creates the table when it is missing, upserts incoming items
 * and removes deleted ones. loadSite, findItem and findItemInSite build SELECT statements from the
 * same column order that readItem depends on. loadSite adds folder and download filters, an ORDER
 * BY and paging through LimitedCursor. The remaining methods read or change the mustDownload and
 * downloadError flags, count them, or drop tables.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.api.ItemRepository;
import com.lorvotor.shareplus.field.BaseWebNode;
import com.lorvotor.shareplus.field.ItemCounts;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListStats;
import com.lorvotor.shareplus.field.ValueHolder;
import com.lorvotor.shareplus.svclient.xml.OrderBy;
import com.lorvotor.shareplus.svclient.xml.SortField;
import com.lorvotor.shareplus.xmlparse.ContentIcons;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.utils.ResourceStrings;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ItemsDataAdapter implements ItemRepository {

	/**
	 * Type names are compared lower-cased; fields of these types get numeric column affinity and
	 * are sorted by their raw value.
	 */
	private static final Set<String> NUMERIC_TYPES;
	/**
	 * Fields of these types get the digit-stripping sort expression in sortExpression.
	 */
	private static final Set<String> LOOKUP_TYPES;

	static {
		Set<String> tmp = new HashSet<String>();
		tmp.add("integer");
		tmp.add("counter");
		tmp.add("number");
		tmp.add("currency");
		tmp.add("boolean");
		NUMERIC_TYPES = Collections.unmodifiableSet(tmp);
		tmp = new HashSet<String>();
		tmp.add("lookup");
		tmp.add("file");
		tmp.add("user");
		LOOKUP_TYPES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Fixed columns that every list table starts with. Their order sets the column layout in
	 * createTable and columnList, and readItem reads columns by ordinal. Reordering or inserting
	 * constants shifts those indexes for new tables, while tables already created keep their old
	 * layout.
	 */
	public static enum ItemColumn {
		serial("INTEGER PRIMARY KEY AUTOINCREMENT"), splusId("text"), iconName("text"), titleToShow("text"), id("text"), folder("text"), etag("text"), mustDownload("boolean DEFAULT 0"), downloadError("boolean DEFAULT 0");

		private String sqlType;

		private ItemColumn(String sqlType) {
			this.sqlType = sqlType;
		}

		public String columnDefinition() {
			return name() + " " + sqlType;
		}
	}

	/**
	 * Used only to read a list's sync state in loadSite.
	 */
	private final DataService provider;
	private final SQLiteDatabase db;
	/**
	 * Used to remove cached files of document items when their rows are deleted.
	 */
	private final CacheStore fileCache;

	public ItemsDataAdapter(DataService dataService, SQLiteDatabase db, CacheStore fileCache) {
		super();
		this.provider = dataService;
		this.db = db;
		this.fileCache = fileCache;
	}

	private String tableName(int listId) {
		return OfflineDatabaseHelper.listTableName(listId);
	}

	/**
	 * The prefix keeps list field names, such as one named id, from colliding with the fixed
	 * ItemColumn names.
	 */
	private String toColumnName(String name) {
		return "field_" + name;
	}

	/**
	 * Inverse of toColumnName, applied to result column names when rows are read back.
	 */
	private String fromColumnName(String name) {
		return name.substring("field_".length()); // Remove the field_ prefix
	}

	@Override
	public boolean isFlagSet(int listId) {
		// The named parameter is bound positionally from the args array. A table with this name in
		// sqlite_master is what every "flag set" check in this class means.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=:tableName;", new String[] { tableName(listId) });
		try {
			// A fresh cursor sits before its first row, so isAfterLast is true only when the query
			// returned no rows.
			return !c.isAfterLast();
		} finally {
			c.close();
		}
	}

	/**
	 * Builds CREATE TABLE with the fixed ItemColumn definitions followed by one nullable column
	 * per list field. Any SQLiteException, for example when the table already exists, is rethrown
	 * as DataAdapterException.
	 */
	private void createTable(SpList list) throws DataAdapterException {
		List<ListFieldDef> fields = list.getFields();
		StringBuilder sql = new StringBuilder().append("CREATE TABLE " + tableName(list.getOrderIndex()) + " (");

		List<String> columns = new ArrayList<String>();
		for (ItemColumn type : ItemColumn.values()) {
			columns.add(type.columnDefinition());
		}

		// Dynamic fields columns
		for (ListFieldDef field : fields) {
			String fieldType = columnType(field);
			// Brackets quote the column name so that field names SQL would otherwise reject still
			// work.
			columns.add("[" + toColumnName(field.getName()) + "] " + fieldType + " DEFAULT NULL");
		}

		sql.append(StringUtils.join(columns, ", ")).append(");");

		try {
			db.execSQL(sql.toString());
		} catch (SQLiteException ex) {
			throw new DataAdapterException(ResourceStrings.getString2(R.string.error_save_offline_data, new Object[0]), ex);
		}
	}

	/**
	 * A null or unknown type falls back to text; for example "Currency" becomes numeric and
	 * "Choice" becomes text.
	 */
	private String columnType(ListFieldDef field) {
		String type = field.getType();
		if (type != null && NUMERIC_TYPES.contains(StringUtils.lowerCase(type))) {
			return "numeric";
		}

		return "text";
	}

	/**
	 * Order matters: the table is created first, replaceAll empties it before writing, and
	 * removals run after writes. An id present in both newItems and removedIds therefore ends up
	 * deleted.
	 */
	@Override
	public void syncSite(SpList list, List<SharePointItem> newItems, List<ValueHolder> removedIds, boolean replaceAll) throws DataAdapterException {
		if (!isFlagSet(list.getOrderIndex())) {
			createTable(list);
		}

		if (replaceAll) { // Remove all
			db.delete(tableName(list.getOrderIndex()), null, new String[0]);
		}

		// Write the items
		if (newItems != null) {
			for (SharePointItem item : newItems) {
				saveItem(list, list.getFields(), item);
			}
		}

		// Delete offline items
		if (removedIds != null) {
			for (ValueHolder idItem : removedIds) {
				deleteOfflineItem(list, idItem);
			}
		}
	}

	private HashSet<String> getFieldNames(SpList list) {
		HashSet<String> fieldNames = new HashSet<String>();
		for (ListFieldDef fieldDef : list.getFields()) {
			fieldNames.add(fieldDef.getName());
		}
		return fieldNames;
	}

	/**
	 * Upsert keyed on the item id: an existing row is updated in place, otherwise a new row is
	 * inserted.
	 */
	private void saveItem(SpList list, List<ListFieldDef> fields, SharePointItem item) throws DataAdapterException {
		ContentValues values = toContentValues(fields, item);

		try {
			if (itemExists(list, item)) {
				DbUtils.updateSingleRecord(db, tableName(list.getOrderIndex()), values, ItemColumn.id.name() + " = :itemId", new String[] { item.getItemId() });
			} else {
				long insertionId = db.insertOrThrow(tableName(list.getOrderIndex()), null, values);
				// The insert returns the rowid, which equals serial because serial is the INTEGER
				// PRIMARY KEY. Only newly inserted items get their sort index set here.
				item.setSortIndex((int) insertionId);
			}
		} catch (SQLiteException ex) {
			throw new DataAdapterException(ResourceStrings.getString2(R.string.error_save_offline_data, new Object[0]), ex);
		}
	}

	/**
	 * Field values come from the item's properties under the key "ows_" + field name. A missing
	 * key puts NULL in that column.
	 */
	private ContentValues toContentValues(List<ListFieldDef> fields, SharePointItem item) {
		ContentValues values = new ContentValues();
		values.put(ItemColumn.id.name(), item.getItemId());
		values.put(ItemColumn.splusId.name(), item.getLabel());
		values.put(ItemColumn.iconName.name(), ContentIcons.getItemIconName(item));
		values.put(ItemColumn.titleToShow.name(), item.getTitle());
		values.put(ItemColumn.folder.name(), item.getFolderPath());
		values.put(ItemColumn.etag.name(), item.getEtag());
		// Android stores Boolean content values as 1 or 0. The flag is 1 only for document items
		// whose content type is not a BaseWebNode.
		values.put(ItemColumn.mustDownload.name(), Boolean.valueOf(item.isDocumentType() && !(item.getContentType() instanceof BaseWebNode)));

		for (ListFieldDef fieldDef : fields) {
			String fieldName = fieldDef.getName();
			String columnName = "ows_" + fieldName;
			// Each property value must be a String, otherwise this cast throws ClassCastException.
			String fieldValue = (String) item.getProperties().get(columnName);
			values.put(toColumnName(fieldName), fieldValue);
		}
		return values;
	}

	/**
	 * Failures here are only logged and never thrown, so one bad id does not stop the rest of the
	 * removals in syncSite.
	 */
	private void deleteOfflineItem(SpList list, ValueHolder idItem) {
		String itemId = idItem.getValue();
		// The table check is skipped because syncSite has already created the table. The row is
		// read before deletion because the cached file is located by the item's URL stored in it.
		SharePointItem offlineItem = findItem(list, itemId, false);
		if (offlineItem != null && offlineItem.isDocumentType()) {
			boolean fileDeleted = fileCache.deleteCachedItem(list, offlineItem.getUrl());
			if (!fileDeleted) {
				Log.e("ItemsDataAdapter", "Failed to delete cache files of offline item.");
			}
		}

		int rows = db.delete(tableName(list.getOrderIndex()), ItemColumn.id.name() + "=:id", new String[] { itemId });
		if (rows != 1) {
			Log.e("ItemsDataAdapter", "Failed to move delete offline item. Expected 1 delete, got " + rows);
		}
	}

	/**
	 * True when at least one row has this item id; a fresh cursor is after its last row only when
	 * it is empty.
	 */
	private boolean itemExists(SpList list, SharePointItem item) {
		String rawSql = "SELECT " + ItemColumn.serial.name() + " FROM " + tableName(list.getOrderIndex()) + " WHERE " + ItemColumn.id.name() + " = :itemId";

		Cursor rawQuery = db.rawQuery("" + rawSql, new String[] { item.getItemId() });
		try {
			return !rawQuery.isAfterLast();
		} finally {
			rawQuery.close();
		}
	}

	@Override
	public SharePointItem findItem(SpList list, String itemId) {
		return findItem(list, itemId, true);
	}

	/**
	 * flagSet controls whether the table's existence is checked first; passing false saves that
	 * query when the caller knows the table exists.
	 */
	private SharePointItem findItem(SpList list, String itemId, boolean flagSet) {
		String selection = ItemColumn.id.name() + " = :itemId";
		String[] selectionArgs = new String[] { itemId };
		return queryItem(list, selection, selectionArgs, flagSet);
	}

	/**
	 * Selects all columns in columnList order so readItem's ordinal indexes line up. Only the
	 * first matching row is returned, and null is returned when none matches or the table is
	 * missing.
	 */
	private SharePointItem queryItem(SpList list, String selection, String[] selectionArgs, boolean flagSet) {
		if (flagSet && !isFlagSet(list.getOrderIndex())) {
			return null;
		}

		StringBuilder rawSql = new StringBuilder();
		rawSql.append("SELECT ");
		appendColumns(list, rawSql);
		rawSql.append(" FROM " + tableName(list.getOrderIndex()));
		rawSql.append(" WHERE " + selection);

		Cursor itemCursor = db.rawQuery(rawSql.toString(), selectionArgs);
		try {
			if (itemCursor.moveToFirst()) {
				return readItem(list, itemCursor);
			}
		} finally {
			itemCursor.close();
		}

		return null;
	}

	/**
	 * Returns null rather than failing when the list is absent, has an order index of zero or
	 * less, or has no sync state with a last-modified time. In those cases the caller has no
	 * offline data to use.
	 */
	@Override
	public ItemGroup loadSite(QueryOptions query) throws DataAdapterException {
		SpList list = query.getList();
		if (list == null || list.getOrderIndex() <= 0) {
			return null;
		}

		// Check if the offline data is enabled
		SpListStats meta = provider.getListSyncState(list.getName());
		boolean synced = meta != null && (meta.getLastModified() != null);
		if (!synced) {
			return null;
		}

		StringBuilder rawSql = new StringBuilder();
		rawSql.append("SELECT ");
		appendColumns(list, rawSql);
		rawSql.append(" FROM " + tableName(list.getOrderIndex()));

		// Selection rules
		String[] selectionArgs = buildSelectionArgs(query, rawSql);
		// The client's ordering takes precedence; the default view's query is used only when the
		// client gives none.
		OrderBy orderBy = query.getClient();
		if (orderBy == null && list.findDefaultView() != null) {
			orderBy = list.findDefaultView().getViewQuery();
		}
		rawSql.append(buildOrderBy(list, orderBy));

		// Query the items
		LimitedCursor cursor = null;
		try {
			cursor = LimitedCursor.query(db, rawSql, selectionArgs, query);
			List<SharePointItem> items = new ArrayList<SharePointItem>();
			while (cursor.moveToNext()) {
				SharePointItem item = readItem(list, cursor);
				items.add(item);
			}
			return new ItemGroup(items, cursor.nextOffset());
		} catch (SQLiteException ex) {
			throw new DataAdapterException(ResourceStrings.getString2(R.string.error_load_offline_data, new Object[0]), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Appends the WHERE clause to rawSql and returns the arguments in the same order as their
	 * placeholders. A disabled query filters by folder, and a selectable query also requires
	 * mustDownload = 1.
	 */
	private String[] buildSelectionArgs(QueryOptions query, StringBuilder rawSql) {
		SpList list = query.getList();
		boolean criterion = false;
		List<String> selectionArgs = new ArrayList<String>();
		if (!query.isEnabled()) {
			rawSql.append(" WHERE " + ItemColumn.folder.name() + " = :folderPath");
			String relativePath = list.getRelativeWebUrl();
			SharePointItem context = query.getContext();
			if (context != null) {
				// When a context item is given, the folder comes from its file reference instead
				// of the list's root web URL.
				relativePath = com.lorvotor.utils.StringUtils.splitSecondPart(context.getFileRef());
			}
			selectionArgs.add(relativePath);
			criterion = true;
		}

		if (query.isSelectable()) {
			rawSql.append(criterion ? " AND" : " WHERE");
			rawSql.append(" " + ItemColumn.mustDownload.name() + " = :mustDownload");
			selectionArgs.add("1");
		}

		return selectionArgs.toArray(new String[selectionArgs.size()]);
	}

	private void appendColumns(SpList list, StringBuilder rawSql) {
		List<String> columnNames = columnList(list);
		rawSql.append(StringUtils.join(columnNames, ", "));
	}

	/**
	 * The fixed columns come first, in enum order, then the bracketed field columns in the list's
	 * field order. Both readItem and readOwsColumns rely on this layout.
	 */
	private List<String> columnList(SpList list) {
		List<String> columnNames = new ArrayList<String>();
		for (ItemColumn column : ItemColumn.values()) {
			columnNames.add(column.name());
		}
		for (ListFieldDef field : list.getFields()) {
			String columnName = "[" + toColumnName(field.getName()) + "]";
			columnNames.add(columnName);
		}
		return columnNames;
	}

	/**
	 * The ORDER BY is built in three parts. A ContentTypeId prefix test comes first when the list
	 * has that field, then the requested sort fields that exist in the list, then id as a final
	 * tiebreaker. Unknown sort fields are logged and skipped.
	 */
	private String buildOrderBy(SpList list, OrderBy orderBy) {
		HashSet<String> fieldNames = getFieldNames(list);
		List<String> orderByFields = new ArrayList<String>();

		// Check if this list supports folders
		boolean doFolders = fieldNames.contains("ContentTypeId");
		if (doFolders) {
			// The LIKE test yields 1 or 0, so DESC puts rows whose ContentTypeId starts with this
			// prefix ahead of the others.
			orderByFields.add("[field_ContentTypeId] LIKE '0x0120%' DESC");
		}

		if (orderBy != null) {
			for (SortField field : orderBy.getSortFields()) {
				String fieldName = field.getName();
				if (fieldNames.contains(fieldName)) {
					String desc = field.isAscending() ? "" : " DESC";
					orderByFields.add(sortExpression(list, fieldName) + desc);
				} else {
					Log.w("ItemsDataAdapter", "The field '" + fieldName + "' was not found in the list.");
				}
			}
		}

		// Use the item id as a fallback order by
		orderByFields.add(ItemColumn.id.name());

		return " ORDER BY " + StringUtils.join(orderByFields, ", ");
	}

	private String sortExpression(SpList list, String fieldName) {
		String cursor = "[" + toColumnName(fieldName) + "]";
		final String BAD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";

		// Expects the list to contain this field with a non-null type, since both are dereferenced
		// below.
		ListFieldDef field = list.findFieldByInternalName("ows_" + fieldName);
		if (LOOKUP_TYPES.contains(StringUtils.lowerCase(field.getType()))) {
			// Ignore leading numbers and get the expression beyond the first number
			cursor = "upper(substr(ltrim(@field, '0123456789'),2)) COLLATE UNICODE".replaceAll("@field", cursor);
		} else if (!NUMERIC_TYPES.contains(StringUtils.lowerCase(field.getType()))) {
			if (field.getType().equalsIgnoreCase("url")) {
				String replacement = "upper(substr(ltrim(@field, \"" + BAD_CHARS + "\"),1))";
				cursor = replacement.replace("@field", cursor);
			} else {
				if (fieldName.equals("FileSizeDisplay")) {
					// Casting makes file sizes sort numerically rather than as text, so "9" comes
					// before "10".
					cursor = "cast(@field as number)".replace("@field", cursor);
				} else {
					// Other text fields sort case-insensitively using Android's UNICODE collation.
					cursor = ("upper(@field) COLLATE UNICODE").replaceAll("@field", cursor);
				}
			}
		}
		return cursor;
	}

	/**
	 * Pages a query by fetching one row more than the page size. The extra row shows whether
	 * another page follows, but it is never handed to the caller.
	 */
	private static final class LimitedCursor extends CursorWrapper {

		private int limit;
		private int offset;
		private int maxPosition;

		private LimitedCursor(Cursor cursor, int limit, int offset) {
			super(cursor);
			this.limit = limit;
			this.offset = offset;
			// A page size of zero or less means no row cap.
			this.maxPosition = (limit <= 0) ? Integer.MAX_VALUE : limit;
		}

		public static LimitedCursor query(SQLiteDatabase db, StringBuilder query, String[] selectionArgs, QueryOptions params) {
			int limit = params.getPageSize();
			int offset = 0;
			if (null != params.getQuery()) {
				// The previous page's nextOffset string is used as the offset here; it must be a
				// decimal integer or parseInt throws NumberFormatException.
				offset = Integer.parseInt(params.getQuery());
			}

			if (limit > 0 || offset > 0) { // A negative LIMIT means no limit
				// SQLite reads LIMIT -1 as no limit, which lets an OFFSET be used without a cap.
				// With page size 20 and offset 40 the clause is "LIMIT 21 OFFSET 40".
				query.append(" LIMIT ").append(limit > 0 ? limit + 1 : -1);
				if (offset > 0) {
					query.append(" OFFSET ").append(offset);
				}
			}

			Cursor cursor = db.rawQuery(query.toString(), selectionArgs);
			return new LimitedCursor(cursor, limit, offset);
		}

		/**
		 * With page size 20 and offset 40, when 21 rows came back the loop stops on row 21, so the
		 * cursor is not after last and "60" is returned. With 15 rows the cursor passes the end
		 * and null is returned, which marks the last page.
		 */
		public String nextOffset() {
			return !isAfterLast() ? String.valueOf(offset + limit) : null;
		}

		@Override
		public boolean moveToNext() {
			boolean result = super.moveToNext();
			int position = super.getPosition();
			// Stops at the page size while leaving the cursor on the extra row, which is what
			// nextOffset checks.
			if (position >= maxPosition) {
				return false;
			}
			return result;
		}
	}

	/**
	 * Reads a row whose column order matches columnList. The fixed columns are read by ordinal,
	 * and the field columns become "ows_" properties that applyProperties turns into item state.
	 */
	private SharePointItem readItem(SpList list, Cursor cursor) {
		SharePointItem item = new SharePointItem();
		item.setSite(list);
		item.setSortIndex(cursor.getInt(ItemColumn.serial.ordinal()));
		item.setItemId(cursor.getString(ItemColumn.id.ordinal()));

		HashMap<String, String> mapped = new HashMap<String, String>();
		String etag = cursor.getString(ItemColumn.etag.ordinal());
		if (etag != null) {
			mapped.put("Etag", etag);
		}
		// The pending flag reflects downloadError and the new-item flag reflects mustDownload;
		// both columns hold 0 or 1.
		item.setPending(cursor.getInt(ItemColumn.downloadError.ordinal()) > 0 ? true : false);
		item.setNewItem(cursor.getInt(ItemColumn.mustDownload.ordinal()) > 0 ? true : false);

		Map<String, String> rawFields = readOwsColumns(ItemColumn.values().length, cursor, mapped);
		item.setProperties(rawFields);
		item.applyProperties();

		return item;
	}

	/**
	 * Starts at index i, the number of fixed columns. Each column name has the field_ prefix
	 * replaced by ows_, matching the keys toContentValues reads from.
	 */
	private Map<String, String> readOwsColumns(int i, Cursor cursor, HashMap<String, String> mapped) {
		for (; i < cursor.getColumnCount(); i++) {
			mapped.put("ows_" + fromColumnName(cursor.getColumnName(i)), cursor.getString(i));
		}
		return mapped;
	}

	/**
	 * Looks up rows in the Lists table by the path's row id and drops the item table of each
	 * matching list.
	 */
	@Override
	public void deletePathItem(SiteLibrary currentPath) {
		int rowId = currentPath.getRowId();
		Cursor c = db.rawQuery("SELECT serial FROM Lists WHERE webRowId=:webRowId", new String[] { String.valueOf(rowId) });
		try {
			int listId = 0;
			while (c.moveToNext()) {
				listId = c.getInt(0);
				// Drops the table of every list row whose webRowId equals the path's row id.
				clearFlag(listId);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Does nothing when the table does not exist, so calling it twice is harmless.
	 */
	@Override
	public void clearFlag(int listId) {
		if (isFlagSet(listId)) {
			String SQL = "DROP TABLE " + tableName(listId) + ";";
			db.execSQL(SQL);
		}
	}

	/**
	 * Sets both flags to the given value on every row whose UniqueId ends with documentId, since
	 * the pattern is "%" + documentId. Returns true if at least one row changed.
	 */
	@Override
	public boolean checkValue(int listId, String documentId, boolean collect) {
		ContentValues values = new ContentValues();

		values.put("mustDownload", Boolean.valueOf(collect));
		values.put("downloadError", Boolean.valueOf(collect));

		return db.update(tableName(listId), values, "field_UniqueId LIKE ?", new String[] { "%" + documentId }) > 0;
	}

	/**
	 * Moves rows marked with downloadError back to mustDownload = 1 with the error cleared.
	 * Nothing is done when the table is missing.
	 */
	@Override
	public void removeFlag(int listId) {
		if (isFlagSet(listId)) {
			String SQL = "UPDATE " + tableName(listId) + " SET " + ItemColumn.mustDownload.name() + " = 1, " + ItemColumn.downloadError.name() + " = 0  WHERE " + ItemColumn.downloadError.name() + " = 1";
			db.execSQL(SQL);
		}
	}

	/**
	 * Because the flags are stored as 0 or 1, their SUMs count the rows with each flag set. The
	 * table is not checked first, so it must exist or rawQuery throws SQLiteException.
	 */
	@Override
	public ItemCounts getItemSet(SpList list) {
		ItemCounts itemCounts = new ItemCounts();

		String ColumnMustdownload = ItemColumn.mustDownload.name();
		String ColumnDownloadError = ItemColumn.downloadError.name();
		StringBuilder rawSql = new StringBuilder();
		rawSql.append("SELECT ");
		rawSql.append("count(*), ");
		rawSql.append("SUM(").append(ColumnMustdownload).append("), ");
		rawSql.append("SUM(").append(ColumnDownloadError).append(")");
		rawSql.append(" FROM " + tableName(list.getOrderIndex()));

		Cursor c = db.rawQuery(rawSql.toString(), new String[0]);
		try {
			if (c.moveToFirst()) {
				itemCounts.setTotalCount(c.getInt(0));
				itemCounts.setReadCount(c.getInt(1));
				itemCounts.setErrorCount(c.getInt(2));
			}
		} finally {
			c.close();
		}
		return itemCounts;
	}

	/**
	 * True only when the table exists and a row whose UniqueId ends with documentId has
	 * downloadError = 1.
	 */
	@Override
	public boolean isValueEmpty(int listType, String documentId) {
		boolean exists = false;
		if (isFlagSet(listType)) {
			StringBuilder rawSql = new StringBuilder();
			rawSql.append("SELECT 1");
			rawSql.append(" FROM " + tableName(listType));
			rawSql.append(" WHERE field_UniqueId LIKE ?");
			rawSql.append(" AND ").append(ItemColumn.downloadError.name()).append(" = 1");
			final Cursor cursor = db.rawQuery(rawSql.toString(), new String[] { "%" + documentId });
			try {
				exists = !cursor.isAfterLast();
			} finally {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Same suffix match as isValueEmpty, but it tests mustDownload = 1.
	 */
	@Override
	public boolean hasValue(int listType, String documentId) {
		boolean exists = false;
		if (isFlagSet(listType)) {
			StringBuilder rawSql = new StringBuilder();
			rawSql.append("SELECT 1");
			rawSql.append(" FROM " + tableName(listType));
			rawSql.append(" WHERE field_UniqueId LIKE ?");
			rawSql.append(" AND ").append(ItemColumn.mustDownload.name()).append(" = 1");

			final Cursor cursor = db.rawQuery(rawSql.toString(), new String[] { "%" + documentId });
			try {
				exists = !cursor.isAfterLast();
			} finally {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * The list must have LinkFilename and ContentTypeId fields, because those columns are
	 * referenced directly. An empty folder path means the list's root web URL.
	 */
	@Override
	public SharePointItem findItemInSite(String fileName, String relativeFolderPath, SpList list) {
		if (StringUtils.isEmpty((CharSequence) relativeFolderPath)) {
			relativeFolderPath = list.getRelativeWebUrl(); // Get the default container
		} else if (relativeFolderPath.startsWith("/")) {
			// Stored folder paths have no leading slash, so "/Docs/Sub" is matched as "Docs/Sub".
			relativeFolderPath = relativeFolderPath.substring(1);
		}

		String selection = "[" + toColumnName("LinkFilename") + "] = :fileName AND ";
		selection += ItemColumn.folder.name() + " = :relativeFolderPath AND";
		selection += "[" + toColumnName("ContentTypeId") + "] LIKE '0x0101%'";
		String[] selectionArgs = new String[] { fileName, relativeFolderPath };

		return queryItem(list, selection, selectionArgs, true);
	}

	/**
	 * Returns every row in table order with no filter, sort or table check; the columns come from
	 * columnList so readItem can map them.
	 */
	public List<SharePointItem> listItems(SpList list) {

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName(list.getOrderIndex()));
		List<String> cols = columnList(list);
		String[] columnNames = cols.toArray(new String[cols.size()]);
		Cursor cursor = builder.query(db, columnNames, null, null, null, null, null);
		try {
			List<SharePointItem> items = new ArrayList<SharePointItem>();
			while (cursor.moveToNext()) {
				SharePointItem item = readItem(list, cursor);
				items.add(item);
			}
			return items;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
