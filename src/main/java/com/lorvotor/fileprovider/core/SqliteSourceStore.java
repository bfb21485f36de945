/*
 * Persists sources as FPSources rows, each holding the key, the provider id and the serializer's
 * string form. Reads build one SELECT over all columns and turn every row back into a source with
 * the serializer. Writes notify observers of the sources content URI once they succeed. Removal
 * also publishes SourceDeleted on the event bus so subscribers can drop their own records for that
 * key.
 */
package com.lorvotor.fileprovider.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lorvotor.database.Database;
import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderContract;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ObserverRegistry;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SqliteSourceStore implements SourceStore {

	private final Database database;
	private final ContentResolver resolver;
	private final ObserverRegistry eventBus;
	
	public SqliteSourceStore(Database database, ContentResolver resolver, ObserverRegistry eventBus) {
		this.database = database;
		this.resolver = resolver;
		this.eventBus = eventBus;
	}
	
	@Override
	public
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	void insertSource(TSource source, TSourceSerializer serializer) throws FPSourceAlreadyExistsException {
		ContentValues values = new ContentValues();
		values.put("sourceId", source.getKey());
		values.put("providerId", source.getType().getId());
		values.put("serializedContent", serializer.serialize(source));

		try {
			// sourceId is UNIQUE in the schema, so inserting the same key twice raises the
			// constraint error mapped below, and that throw skips the change notification.
			database.insert("FPSources", values);
		} catch (SQLiteConstraintException e) {
			throw new FPSourceAlreadyExistsException(e);
		}
		
		resolver.notifyChange(FileProviderContract.SourcesTable.sourcesUri, null);		
	}

	@Override
	public
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	Collection<TSource> getSources(String providerId, TSourceSerializer serializer) {
		// Matches all rows of one provider, with the single argument bound to the :providerId
		// placeholder.
		return querySources(providerSelection(), new String[] { providerId }, serializer);
	}

	@Override
	public
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	TSource getSource(String sourceKey, TSourceSerializer serializer) {
		List<TSource> sources = querySources("sourceId=:sourceId", new String[] {sourceKey}, serializer);
		// Because sourceId is unique, at most one row matches, and an unknown key yields null
		// rather than an exception.
		return sources.size() > 0 ? sources.get(0) : null;
	}

	@Override
	public void removeSource(String sourceKey) {
		database.delete("FPSources", "sourceId=:sourceId", sourceKey);
		// Content observers are notified first; the bus event then lets subscribers such as
		// RecentSourcesManager delete the key from their own store.
		resolver.notifyChange(FileProviderContract.SourcesTable.sourcesUri, null);
		eventBus.publish("FileProvider::SourceDeleted", sourceKey);
	}
	
	@Override
	public
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	void updateSource(TSource source, TSourceSerializer serializer) throws FPSourceNotFoundException {
		ContentValues values = new ContentValues();
		// Only the serialized content is rewritten; the key and provider id stay as they were
		// inserted.
		values.put("serializedContent", serializer.serialize(source));

		String[] selectionArgs = new String[] { source.getKey() };
		try {
			database.safeUpdate("FPSources", values, "sourceId=:sourceId", selectionArgs);
		} catch (SQLException e) {
			// Any SQL failure during the update is reported as a missing source, with a localized
			// message and without the original exception attached.
			throw new FPSourceNotFoundException(ResourceStrings.getString2(R.string.fp_source_not_found));
		}
		resolver.notifyChange(FileProviderContract.SourcesTable.sourcesUri, null);
	}

	private
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	List<TSource> querySources(String selection, String[] selectionArgs, TSourceSerializer serializer) {
		// Builds a plain SELECT over every schema column with the given WHERE clause and no
		// grouping, ordering or limit, so rows come back in whatever order SQLite returns them.
		String sql = SQLiteQueryBuilder.buildQueryString(
			false,
			"FPSources",
			SourceTableSchema.columns,
			selection,
			null,
			null,
			null,
			null);
		
		Cursor cursor = database.rawQuery(sql, selectionArgs);
		try {
			return readSources(serializer, cursor);
		} finally {
			// Closing in finally releases the cursor even when a serializer throws partway through
			// the rows.
			cursor.close();
		}
	}

	private
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	List<TSource> readSources(TSourceSerializer serializer, Cursor cursor) {
		// Column indexes are looked up once by name, and then each row's key and stored content
		// are passed to deserialize.
		int sourceKeyIndex = cursor.getColumnIndex("sourceId");
		int contentIndex = cursor.getColumnIndex("serializedContent");
		List<TSource> result = new ArrayList<TSource>();
		while (cursor.moveToNext()) {
            TSource source = serializer.deserialize(cursor.getString(sourceKeyIndex), cursor.getString(contentIndex));
            result.add(source);
		}
		
		return result;
	}

	private String providerSelection() {
		return "providerId" + "=:providerId";
	}

}
