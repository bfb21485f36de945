/*
 * Stores pending file updates as rows in FPFileUpdates, together with a private copy of each file
 * under rootDir/file_updates. Each inserted copy sits in its own directory named by a random UUID,
 * which deleteById removes as a whole. Inserts and path updates write the row and copy the file
 * inside one database transaction, so a copy failure, thrown as FPGenericException, ends the
 * transaction before it is marked successful. Reads go through readRow, which turns a row into a
 * PendingItem.
 */
package com.lorvotor.fileprovider.core.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.lorvotor.database.Database;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.ResourceStrings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class FileUpdateStoreImpl implements FileUpdateStore {
  private final Database database;
  private final String rootDir;

  public FileUpdateStoreImpl(Database database, String rootDir) {
    this.database = database;
    this.rootDir = rootDir;
  }

  @Override public void insert(String itemId, String title, String path, String version,
      Date modifiedDate, String mimeType) throws FPGenericException {
    database.beginTransaction();

    try {
      File file = new File(path);
      // Example: a path ending in report.txt becomes rootDir/file_updates/<random
      // UUID>/report.txt; only the file name of the given path is kept.
      File resolvedFile = resolveFile(PathUtils.joinPath(UUID.randomUUID().toString(), file.getName()));
      ContentValues cv = new ContentValues();
      cv.put("itemId", itemId);
      // Every new row starts as pending with no message.
      cv.put("state", Integer.valueOf(SyncStatus.Pending.getCode()));
      cv.put("title", title);
      cv.put("filePath", resolvedFile.getAbsolutePath());
      cv.put("message", (String)null);
      cv.put("version", version);
      cv.put("modifiedDate", DbUtils.formatDate(modifiedDate));
      cv.put("mimeType", mimeType);
      database.insert("FPFileUpdates", cv);
      // The copy runs after the insert but before setTransactionSuccessful, so if it throws,
      // endTransaction runs without the transaction being marked successful.
      copyFile(path, resolvedFile);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Rewrites every column except itemId on the row whose serial equals the item's id; nothing is
   * copied on disk.
   */
  @Override public void save(PendingItem feItem) {
    ContentValues values = new ContentValues();
    values.put("state", Integer.valueOf(feItem.getState().getCode()));
    values.put("title", feItem.getFileName());
    values.put("filePath", feItem.getAbsolutePath());
    values.put("message", feItem.getErrorMessage());
    values.put("version", feItem.getVersion());
    values.put("modifiedDate", DbUtils.formatDate(feItem.getModifiedDate()));
    values.put("mimeType", feItem.getMimeType());
    database.update("FPFileUpdates", values, "serial = :itemId", new String[]{String.valueOf(feItem
        .getId())});
  }

  @Override public void saveWithPath(PendingItem item, String filePathToCopy) throws FPGenericException {
    database.beginTransaction();

    try {
      save(item);

      // A null path saves the row alone; otherwise the file is copied to the item's stored path
      // within the same transaction.
      if (filePathToCopy != null) {
        copyFile(filePathToCopy, new File(item.getAbsolutePath()));
      }

      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override public void deleteById(int id) {
    // An unknown id does nothing.
    PendingItem item = fetchById(id);

    if (item != null) {
      File file = new File(item.getAbsolutePath());
      // For rows created by insert the parent is the UUID directory, so deleting it also removes
      // the copy.
      File dirToDelete = new File(file.getParent());

      // A failed directory delete is only logged, and the row is still removed.
      if (!FileUtils.deleteRecursively(dirToDelete)) {
        Log.e("FPFileUpdateStorageImpl", "Failed to delete the file update directory for " + id);
      }

      database.delete("FPFileUpdates", "serial = :itemId", new String[]{String.valueOf(id)});
    }
  }

  private PendingItem fetchById(int id) {
    Cursor cursor = database.rawQuery("SELECT serial, itemId, state, title, filePath, message, " +
            "version, modifiedDate, mimeType FROM FPFileUpdates WHERE serial = :itemId",
        new String[]{String.valueOf(id)});

    try {
      if (!cursor.moveToNext()) {
        return null;
      }

      return readRow(cursor);
    } finally {
      cursor.close();
    }
  }

  @Override public PendingItem findByItemId(String remoteId) {
    Cursor cursor = database.rawQuery("SELECT serial, itemId, state, title, filePath, message, " +
            "version, modifiedDate, mimeType FROM FPFileUpdates WHERE itemId = :itemId",
        new String[]{remoteId});

    try {
      // The UNIQUE constraint on itemId means at most one row matches.
      if (!cursor.moveToNext()) {
        return null;
      }

      return readRow(cursor);
    } finally {
      cursor.close();
    }
  }

  @Override public List<PendingItem> listAll() {
    Cursor cursor = database.rawQuery("SELECT serial, itemId, state, title, filePath, message, " +
            "version, modifiedDate, mimeType FROM FPFileUpdates", new String[0]);
    // An empty table gives an empty list, never null.
    List<PendingItem> items = new ArrayList();

    try {
      while(cursor.moveToNext()) {
        items.add(readRow(cursor));
      }
    } finally {
      cursor.close();
    }

    return items;
  }

  private PendingItem readRow(Cursor cursor) {
    // Columns are found by name, so the SELECT order can change without breaking this. The state
    // code is decoded by SyncStatus.fromCode, and the date by DbUtils.parseDate to match
    // formatDate on write.
    int serial = cursor.getInt(cursor.getColumnIndex("serial"));
    String itemId = cursor.getString(cursor.getColumnIndex("itemId"));
    SyncStatus status = SyncStatus.fromCode(cursor.getInt(cursor.getColumnIndex("state")));
    String title = cursor.getString(cursor.getColumnIndex("title"));
    String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
    String errorMessage = cursor.getString(cursor.getColumnIndex("message"));
    String version = cursor.getString(cursor.getColumnIndex("version"));
    String mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
    PendingItem item = new PendingItem();
    item.setId(serial);
    item.setItemId(itemId);
    item.setState(status);
    item.setFileName(title);
    item.setAbsolutePath(filePath);
    item.setErrorMessage(errorMessage);
    item.setVersion(version);
    item.setMimeType(mimeType);
    String modifiedDateStr = cursor.getString(cursor.getColumnIndex("modifiedDate"));
    item.setModifiedDate(DbUtils.parseDate(modifiedDateStr));
    return item;
  }

  private void copyFile(String sourcePath, File dest) throws FPGenericException {
    File source = new File(sourcePath);

    try {
      org.apache.commons.io.FileUtils.copyFile(source, dest);
    } catch (IOException e) {
      // Any IOException from the copy is wrapped with the localized generic error message.
      throw new FPGenericException(ResourceStrings.getString2(R.string.fp_generic_error, new Object[0]), e);
    }
  }

  private File resolveFile(String fileName) {
    // All copies live under rootDir/file_updates; fileName may include a subdirectory, as it does
    // in insert.
    String filesDir = PathUtils.joinPath(rootDir, "file_updates");
    return new File(PathUtils.joinPath(filesDir, fileName));
  }
}
