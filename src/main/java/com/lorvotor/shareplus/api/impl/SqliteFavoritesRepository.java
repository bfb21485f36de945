/*
 * Keeps favorites in the Favorites table keyed by spID and tells the CursorCallback about
 * favoritesUri after every write, so cursors registered for that URI can reload. saveFavorite
 * updates an existing row or inserts a new one, and deletes work by exact id or by id prefix.
 * getFavorites returns two cursors over the same table, per-type counts for section headers and
 * the items sorted by type, both queried inside one transaction.
 */
package com.lorvotor.shareplus.api.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lorvotor.shareplus.api.ConnectionProvider;
import com.lorvotor.shareplus.api.CursorCallback;
import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.provider.FavoritesContract;
import com.lorvotor.shareplus.xmlparse.DbUtils;

import org.apache.commons.lang3.ArrayUtils;

public final class SqliteFavoritesRepository implements ConnectionProvider {

  /**
   * Appended after the _id alias in queryFavoriteIds; saveFavorite writes the same five columns.
   */
  private static final String[] favoriteColumns = {"description", "iconName", "spID", "title", "type"};

  private final SQLiteDatabase database;
  private final CursorCallback changeNotifier;

  public SqliteFavoritesRepository(SQLiteDatabase db, CursorCallback callback){
    database = db;
    changeNotifier = callback;
  }

  @Override
  public void saveFavorite(FavoriteItem favorite) {
    String spId = favorite.getSpId();

    ContentValues cv = new ContentValues();
    cv.put("spID", spId);
    cv.put("type", Integer.valueOf(favorite.getType().getValue()));
    cv.put("title", favorite.getTitle());
    cv.put("description", favorite.getDescription());
    cv.put("iconName", favorite.getIconName());

    // Check then write: an existing spID is updated, otherwise a row is inserted and insertOrThrow
    // raises SQLException if the insert fails. The :sharePlusID placeholder is a SQLite named
    // parameter bound from the single argument.
    if(hasFavorite(spId)){
      DbUtils.updateSingleRecord(database, "Favorites", cv, "spID=:sharePlusID", new String[]{spId});
    }else{
      database.insertOrThrow("Favorites", null, cv);
    }
    changeNotifier.onUriChanged(FavoritesContract.favoritesUri);
  }

  @Override
  public void deleteFavorite(String key) {
    database.delete("Favorites", "spID=:sharePlusID", new String[]{key});
    changeNotifier.onUriChanged(FavoritesContract.favoritesUri);
  }

  @Override
  public void deleteFavoritesByPrefix(String spIdStart) {
    // A prefix "site1" becomes the pattern "site1%"; any % or _ inside the prefix also acts as a
    // wildcard, and SQLite's LIKE ignores case for ASCII letters.
    database.delete("Favorites",
                    "spID like :prefix",
                    new String[]{spIdStart + "%"});
    changeNotifier.onUriChanged(FavoritesContract.favoritesUri);
  }

  @Override
  public boolean hasFavorite(String key) {
    Cursor cursor = database.rawQuery("SELECT * FROM Favorites WHERE spID = :sharePlusID", new String[]{key});
    try{
      // getCount runs the query and counts every matching row.
      return cursor.getCount() > 0;
    }finally {
      cursor.close();
    }
  }

  @Override
  public CursorPair getFavorites() {
    try{
      database.beginTransaction();

      Cursor groupDetails = queryHeaderCounts();
      Cursor items = queryFavoriteIds();
      // Only the items cursor is registered with the URI, so change notifications reach it but not
      // the header-count cursor.
      changeNotifier.onCursorLoaded(items, FavoritesContract.favoritesUri);
      CursorPair result = new CursorPair(groupDetails, items);

      database.setTransactionSuccessful();
      return result;
    }finally {
      database.endTransaction();
    }
  }

  /**
   * Builds a cursor downloading favorites from the database.
   * @param requestedColumns Columns to select
   * @param selection Column to group by, or null for no grouping
   * @param orderBy Column name to sort by
   * @return Cursor fetching data from live table.
   */
  private Cursor queryFavorites(String[] requestedColumns, String selection, String orderBy){
    String query = SQLiteQueryBuilder.buildQueryString(
        false, //distinct
        "Favorites", //tables
        requestedColumns, //columns
        null, //where
        selection, //groupBy
        null, //having
        orderBy, //sortOrder
        null //limit
    );
    return database.rawQuery(query, null);
  }

  private Cursor queryHeaderCounts(){
    // One row per type: two favorites of type 1 and one of type 3 give (headerIndex 1, headerCount
    // 2) and (3, 1).
    return queryFavorites(
        new String[]{
            DbUtils.aliasColumn("type", "headerIndex"),
            DbUtils.aliasColumn("COUNT(1)", "headerCount")
        },
        "type",
        null
    );
  }

  private Cursor queryFavoriteIds(){
    // serial is exposed as _id, the column name Android's CursorAdapter requires, and rows are
    // sorted by type so items of one type are contiguous.
    return queryFavorites(
        ArrayUtils.addAll(
            new String[]{
                DbUtils.aliasColumn("serial", "_id"),
            },
            favoriteColumns
        ),
        null,
        "type"
    );
  }
}
