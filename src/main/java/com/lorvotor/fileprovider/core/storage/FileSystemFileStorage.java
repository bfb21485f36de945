package com.lorvotor.fileprovider.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lorvotor.database.Database;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.shareplus.R;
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

/**
 * Caches files under <external files dir>/file_providers_cache/<random UUID>/<sanitized name>,
 * with one row per item in FPFileStorageItems. Each item folder is watched so that edits on disk
 * reach the listener. Public methods are synchronized on this instance.
 */
public final class FileSystemFileStorage implements FileStorage, FileWatchListener {

    public FileSystemFileStorage(Database database,
                                 Context context,
                                 NameSanitizer sanitizer,
                                 FileWatcher registry) {
        this.database = database;
        this.context = context;
        this.sanitizer = sanitizer;
        this.registry = registry;
    }

    /**
     * Refreshes lastAccess before reading, so every lookup pushes back expiry eviction. For an
     * unknown ID the update matches no row.
     */
    @Override
    public synchronized StoredFile find(String itemId) throws FPGenericException {
        //refresh the lastAccessDate for the file
        touch(itemId);

        //retrieve the file
        return findById(itemId);
    }

    private void touch(String itemId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lastAccess", DbUtils.formatDate(new Date()));
        database.update("FPFileStorageItems", contentValues, "fsItemId=:fsItemId",
                new String[]{itemId});
    }

    private StoredFile findById(String itemId) throws FPGenericException {
        //retrieve the file
        StoredFile existing = query("fsItemId = :fsItemId",
                new String[]{itemId});

        // A row whose file is gone from disk counts as not found; the row itself is left in place.
        return existing != null && existing.getFile().exists() ? existing : null;
    }

    /**
     * Matches rows whose relative filePath starts with the given text; only the first row is used.
     */
    private StoredFile findByPath(String fileName) throws FPGenericException {
        //retrieve the file
        StoredFile existing = query("filePath LIKE ?",
                new String[]{fileName + "%"});

        return existing != null && existing.getFile().exists() ? existing : null;
    }

    /**
     * Returns only the first matching row, or null when none match. The cursor is closed on every
     * path.
     */
    private StoredFile query(String whereSql, String[] whereValues)
            throws FPGenericException {
        //select matching file
        String sql = "SELECT * FROM FPFileStorageItems WHERE " + whereSql;
        Cursor cursor = database.rawQuery(sql, whereValues);
        try {
            //if no record has been retrieved
            if (!cursor.moveToNext()) {
                return null;
            }

            return readItem(cursor);
        } finally {
            //close the cursor
            cursor.close();
        }
    }

    private StoredFile readItem(Cursor cursor) throws FPGenericException {
        //read column values
        String version = cursor.getString(cursor.getColumnIndex("version"));
        String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        String lastAccessText = cursor.getString(cursor.getColumnIndex("lastAccess"));
        Date lastAccess = DbUtils.parseDate(lastAccessText);
        String modifiedText = cursor.getString(cursor.getColumnIndex("modifiedDate"));
        Date modifiedDate = DbUtils.parseDate(modifiedText);
        String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        // The stored relative path is resolved against the current cache root.
        File storedFile = new File(PathUtils.joinPath(getRootDirectory(), filePath));
        String itemId = cursor.getString(cursor.getColumnIndex("fsItemId"));
        // fileModified comes from the disk, in whole seconds as the stored dates are. File.lastModified()
        // gives 0 for a missing file, so such items get the epoch.
        String mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));

        //create the item
        FileItem fileItem = new FileItem(itemId, version, fileName, lastAccess, modifiedDate, diskTime(storedFile),
                mimeType);

        //return the stored file
        return new StoredFile(storedFile, fileItem);
    }

    /**
     * Returns null when the item is not cached or its file is missing. Only version and
     * modifiedDate change, and updateRecord also sets lastAccess to the new modifiedDate.
     */
    @Override
    public synchronized StoredFile updateMetadata(
            String itemId,
            Date modifiedDate,
            String version) throws FPGenericException {
        //retrieve the record to be updated
        StoredFile existing = findById(itemId);

        StoredFile updated = null;
        if (existing != null) {
            FileItem currentItem = existing.getItem();
            FileItem updatedItem = new FileItem(currentItem.getItemId(), version, currentItem.getFileName(),
                    currentItem.getLastAccess(), modifiedDate, currentItem.getFileModified(), currentItem.getMimeType());

            //perform the update
            updated = updateRecord(existing, updatedItem);
        }

        return updated;
    }

    /**
     * A new item gets a fresh folder and a watch on it. An existing item is overwritten in place
     * and keeps its original folder and sanitized file name, even if fileName has changed.
     */
    @Override
    public synchronized StoredFile store(File sourceFile, FileItem fileItem) throws FPGenericException {
        String itemId = fileItem.getItemId();

        //look for a existing file
        StoredFile existing = findById(itemId);

        StoredFile created;

        //file not found in the cache folder
        if (existing == null) {
            //drop any entry left behind for the item whose file is gone
            remove(itemId);
            database.delete("FPFileStorageItems", "fsItemId = ?", itemId);

            //create a new entry for the file in cache
            created = insertFile(itemId, sourceFile, fileItem);

            //register for changes in the file
            registry.watch(created.getFile().getParentFile().getAbsolutePath(), this);

        } else {
            //replace the existing file with the new one
            created = overwriteFile(existing, sourceFile, fileItem);
        }

        //return the catalog file
        return created;
    }

    /**
     * Uses query rather than findById, so rows whose file has already vanished are removed too.
     * Unknown IDs are ignored.
     */
    @Override
    public synchronized void remove(String itemId) throws FPGenericException {
        //find the file to be removed
        StoredFile file = query("fsItemId = :fsItemId",
                new String[]{itemId});

        //only remove when the file is found
        if (file != null) {
            //don't watch for changes anymore
            registry.unwatch(file.getFile().getParentFile().getAbsolutePath());

            deleteItem(file);
        }
    }

    /**
     * Lists every row, including rows whose file is missing; their fileModified is then the epoch.
     */
    @Override
    public synchronized List<FileItem> listItems() throws FPGenericException {
        //retrieve all items from the cache
        String sql = "SELECT * FROM FPFileStorageItems";
        Cursor cursor = database.rawQuery(sql, (String[]) null);

        try {
            //list of all cache items
            List<FileItem> evictable = new ArrayList<>();

            //while the cursor has entries
            while (cursor.moveToNext()) {
                //read the file item
                StoredFile stored = readItem(cursor);
                FileItem item = stored.getItem();

                //add to the list
                evictable.add(item);
            }

            return evictable;
        } finally {
            //close the cursor
            cursor.close();
        }
    }

    /**
     * The random UUID folder keeps apart items whose sanitized names are equal.
     */
    private StoredFile insertFile(String itemId, File sourceFile, FileItem fileItem) throws FPGenericException {

        //create the directory for the file
        String localUuid = UUID.randomUUID().toString();

        //create new name for the file
        String fileName = fileItem.getFileName();
        String relativePath = PathUtils.joinPath(localUuid, sanitizer.sanitize(fileName));
        File filePath = new File(PathUtils.joinPath(getRootDirectory(), relativePath));

        //copy the new file
        copyFile(sourceFile, filePath);

        // The copy's own timestamp is stored as modifiedDate, so notifyChanged reports only later
        // edits that make the file newer than this copy.
        Date newModifiedDate = new Date(filePath.lastModified());
        String modifiedText = DbUtils.formatDate(newModifiedDate);

        //add the entry to the database
        ContentValues cv = new ContentValues();
        cv.put("fsItemId", itemId);
        cv.put("filePath", relativePath);
        cv.put("fileName", fileName);
        cv.put("version", fileItem.getVersion());
        cv.put("lastAccess", modifiedText);
        cv.put("modifiedDate", modifiedText);
        cv.put("mimeType", fileItem.getMimeType());
        database.insert("FPFileStorageItems", cv);

        //create a file file representation
        FileItem newFileItem = new FileItem(itemId, fileItem.getVersion(), fileName, newModifiedDate, newModifiedDate, newModifiedDate,
                fileItem.getMimeType());

        //create the stored file
        return new StoredFile(filePath, newFileItem);
    }

    /**
     * Deletes the whole item folder. The row is removed only when that succeeds, so a folder that
     * could not be deleted stays listed and is tried again by later removals.
     */
    private void deleteItem(StoredFile file) {
        //get the folder containing the file
        File parentFolder = file.getFile().getParentFile();

        //if unable to recursively delete the folder
        if (!FileUtils.deleteRecursively(parentFolder)) {
            Log.e("FPFileSystemFileStorage", parentFolder.getAbsolutePath() + " cannot be deleted.");
        } else {
            //remove the file info from database
            database.delete("FPFileStorageItems", "fsItemId = ?",
                    file.getItem().getItemId());
        }
    }

    private void copyFile(
            File sourceFile,
            File filePath) throws FPGenericException {
        //copy the new file
        try {
            org.apache.commons.io.FileUtils.copyFile(sourceFile, filePath);
        } catch (IOException e) {
            throw new FPGenericException(ResourceStrings.getString2(R.string.fp_generic_error), e);
        }
    }

    /**
     * All three dates are reset to the copy's timestamp, so the freshly written content does not
     * count as a local change.
     */
    private StoredFile overwriteFile(
            StoredFile existing,
            File sourceFile,
            FileItem fileItem) throws FPGenericException {
        //copy the file over the existing one
        copyFile(sourceFile, existing.getFile());

        //create an updated item with the new modified date
        String itemId = existing.getItem().getItemId();
        Date newModifiedDate = new Date(existing.getFile().lastModified());
        FileItem modifiedItem = new FileItem(itemId, fileItem.getVersion(), fileItem.getFileName(),
                newModifiedDate, newModifiedDate, newModifiedDate, fileItem.getMimeType());

        //update the storage
        return updateRecord(existing, modifiedItem);
    }

    /**
     * lastAccess is also set to the new modifiedDate, which restarts the expiry window from that
     * date. itemId and filePath are left unchanged.
     */
    private StoredFile updateRecord(StoredFile existing, FileItem fileItem) {
        String modifiedText = DbUtils.formatDate(fileItem.getModifiedDate());

        //update the file item with new data
        ContentValues contentValues = new ContentValues();
        contentValues.put("fileName", fileItem.getFileName());
        contentValues.put("version", fileItem.getVersion());
        contentValues.put("lastAccess", modifiedText);
        contentValues.put("modifiedDate", modifiedText);
        contentValues.put("mimeType", fileItem.getMimeType());
        String[] whereValues = new String[]{fileItem.getItemId()};
        database.safeUpdate("FPFileStorageItems", contentValues, "fsItemId=:fsItemId", whereValues);

        //return the updated file
        return new StoredFile(existing.getFile(), fileItem);
    }

    /**
     * Throws when external storage is unavailable, so every operation that resolves a path fails
     * as well.
     */
    private String getRootDirectory() throws FPGenericException {
        File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder == null) {
            throw new FPGenericException(
                    ResourceStrings.getString2(R.string.external_storage_not_available));
        }

        return PathUtils.joinPath(externalFolder.getAbsolutePath(), "file_providers_cache");
    }

    /**
     * Called by the watcher with a changed path. No match yields null, which notifyChanged
     * ignores, and failures are logged rather than thrown.
     */
    @Override
    public synchronized void onFileChanged(String filePath) {
        File file = new File(filePath);

        //get the current file
        StoredFile current;
        try {
            current = findByPath(file.getName());

            //notify with the updated item
            notifyChanged(current);

        } catch (FPGenericException e) {
            Log.e("FPFileSystemFileStorage", e.getLocalizedMessage(), e);
        }
    }

    /**
     * A file's timestamp cut to the whole seconds that DbUtils stores, so an unedited file never
     * reads as newer than its record.
     */
    private static Date diskTime(File file) {
        return new Date(file.lastModified() / 1000 * 1000);
    }

    @Override
    public synchronized void notifyChanged(StoredFile file) {
        if (file != null && file.getFile() != null) {
            //get the old file item
            FileItem oldItem = file.getItem();

            //get the new modified date
            Date newModifiedDate = diskTime(file.getFile());

            // Only a disk timestamp strictly later than the recorded modifiedDate counts as a
            // change; equal times are ignored.
            boolean containsFileChanges = newModifiedDate.compareTo(oldItem.getModifiedDate()) > 0;
            // The listener gets the cached version and the new disk timestamp. The stored metadata
            // is not updated here, and changes are dropped until a listener is set.
            if (listener != null && containsFileChanges) {

                //get the path of the changed file
                String absolutePath = file.getFile().getAbsolutePath();

                //notify the listener
                this.listener.onFileChanged(oldItem.getItemId(), file.getFile().getName(), absolutePath, oldItem.getVersion(),
                        newModifiedDate, oldItem.getMimeType());
            }
        }
    }

    public void setListener(FileChangeListener listener) {
        this.listener = listener;
    }

    private final Database database;
    private final Context context;
    private final NameSanitizer sanitizer;
    private FileWatcher registry;
    private FileChangeListener listener;
}
