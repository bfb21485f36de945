/*
 * Copies documents into per-document folders under the app's external files directory, writes a
 * metadata file beside each folder, and watches the file and its folder so that local edits are
 * sent back. saveDocument first runs a one-time scan of existing folders, then copies the source
 * under a file lock, records the metadata and starts two observers. SyncFileObserver callbacks
 * enter through onFileWritten or onFileMoved. Both compare the file's modification time with the
 * stored one and, when it is newer, copy the file and pass the copy to the sync service. The scan
 * flag and the observer map are static state, reached through entry points synchronized on the
 * class.
 */
package com.lorvotor.shareplus.logic;

import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.PendingFile;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.ResourceStrings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements logic for working with the external storage, tracking changes,
 * and initiating uploads to SharePoint.
 */
public final class SyncFileHelper {

    /**
     * Set by the first scan and never reset, so every later scan in the same process returns at
     * once.
     */
    private static boolean scanned = false;
    /**
     * Keyed by absolute path; each tracked document has two entries, one for the file (write
     * events) and one for its folder (move events). put replaces an entry without stopping the old
     * observer, so callers stop a path before starting it again.
     */
    private static Map<String, FileObserver> observers = new HashMap<>();

    private static void startObserving(String path, boolean watchMoves) {
        FileObserver observer = new SyncFileObserver(path, watchMoves);
        observers.put(path, observer);
        observer.startWatching();
    }

    private static void stopObserving(String path) {
        FileObserver existing = observers.get(path);
        if (existing != null) {
            existing.stopWatching();
            observers.remove(path);
        }
    }

    /**
     * Holds an exclusive channel lock while the file's bytes are read into a pending-update copy.
     * The lock and the streams are released before the sync service is called.
     */
    private static void importFile(File file, PendingFile pending) throws DataManagerException, IOException {

        FileLock lock = null;
        FileInputStream fis = null;
        RandomAccessFile raf = null;

        File copy;

        try {
            raf = new RandomAccessFile(file, "rw");
            FileChannel channel = raf.getChannel();
            lock = channel.lock();

            fis = new FileInputStream(file);

            copy = FileUtils.saveToPendingUpdate(fis);

        } finally {
            FileUtils.closeQuietly(fis);
            releaseLock(lock, raf);
        }

        // If this throws, the metadata is not rewritten and the stored time stays old, so the next
        // write event tries the upload again.
        ServiceLocator.getSyncService().downloadToFile(pending.getContentUri(), copy);

        pending.setLastModified(new Date(file.lastModified()));
        writeMetadata(file, pending);
    }

    /**
     * The lock belongs to the channel of raf, so it is released before raf is closed.
     */
    private static void releaseLock(FileLock lock, RandomAccessFile raf) {
        FileUtils.releaseLockQuietly(lock);
        FileUtils.closeQuietly(raf);
    }

    /**
     * Copies a document from the specified source path to a folder inside the
     * external storage, and starts monitoring it for changes. If the external
     * storage is not available, a {@link SyncFileException} is thrown.
     *
     * @param contentUri
     *          The content Uri. It is passed directly to the {@link PendingFile} instance.
     * @param sourcePath
     *          The path where the document needs to be copied from
     * @param subdir
     *          The subdir in the external storage
     * @param fileName
     *          The name of the document
     * @return The absolute path of the file where the document was copied.
     * @throws IOException If errors occur during file IO
     * @throws SyncFileException If there is an error synchronizing the file to the external storage.
     * @see com.lorvotor.shareplus.logic.SyncFilterHolder
     */
    public static synchronized String saveDocument(Uri contentUri, String sourcePath, String subdir, String fileName)
            throws SyncFileException, IOException {

        // The scan runs before the mount check, so leftover folders are processed once even when
        // this save then fails.
        scanExternalStorage();

        if (!isExternalStorageMounted()) {
            throw new SyncFileException(
                    ResourceStrings.getString2(R.string.external_storage_not_available));
        }

        FileLock lock = null;
        RandomAccessFile raf = null;

        File folder = getSyncDirectory(subdir);
        File dest = new File(folder, fileName);

        // Both observers stop before the copy so that the copy's own close-after-write is not
        // treated as a user edit.
        stopObserving(dest.getAbsolutePath());
        stopObserving(folder.getAbsolutePath());

        try {
            raf = new RandomAccessFile(dest, "rw");
            FileChannel channel = raf.getChannel();
            lock = channel.lock();

            FileUtils.copyFileFromPath(sourcePath, dest);

        } finally {
            releaseLock(lock, raf);
        }


        PendingFile pending = new PendingFile();
        pending.setFileName(fileName);
        pending.setContentUri(contentUri);
        // Storing the time taken after the copy makes the fresh copy count as unchanged; only a
        // later write gives a newer time.
        pending.setLastModified(new Date(dest.lastModified()));
        writeMetadata(dest, pending);

        // The file observer reacts to CLOSE_WRITE and the folder observer to MOVED_TO.
        startObserving(dest.getAbsolutePath(), false);
        startObserving(folder.getAbsolutePath(), true);

        return dest.getAbsolutePath();
    }

    private static boolean isExternalStorageMounted() {
        String stateStr = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(stateStr);
    }

    /**
     * Resolves to the subdir under the external files directory, creating it if needed, for
     * example "site1" gives <external>/site1. It throws SyncFileException when the external
     * directory is null or the folder cannot be made.
     */
    private static File getSyncDirectory(String subdir) throws SyncFileException, IOException {

        File externalDir = AppContextHolder.getInstance().getContext().getExternalFilesDir(null);
        if (externalDir == null) {
            throw new SyncFileException(ResourceStrings.getString2(R.string.error_using_external_storage));
        }

        File folder = new File(externalDir, subdir);

        FileUtils.createParentDirectories(folder);

        if (!folder.exists() && !folder.mkdir()) {
            throw new SyncFileException(ResourceStrings.getString2(R.string.error_using_external_storage));
        }

        return folder;
    }

    /**
     * The metadata sits beside the document's folder, not inside it: <ext>/site1/report.docx maps
     * to <ext>/site1.metadata.
     */
    private static File getMetadataFile(File original) {
        File webDir = original.getParentFile();
        String name = webDir.getName() + ".metadata";
        File extDir = webDir.getParentFile();
        return new File(extDir, name);
    }

    /**
     * Overwrites the metadata with the serialized PendingFile. The explicit close lets write
     * errors surface, and closeQuietly covers the failure paths.
     */
    private static void writeMetadata(File original, PendingFile pending) throws IOException {

        File metadataFile = getMetadataFile(original);
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(metadataFile), "UTF-8"));

        try {
            String serialized = pending.serialize();

            writer.write(serialized);
            writer.close();
        } finally {
            FileUtils.closeQuietly(writer);
        }
    }

    private static PendingFile readDirMetadata(File original) throws IOException {
        return readMetadataFile(getMetadataFile(original));
    }

    /**
     * Takes the folder itself, while readDirMetadata takes a file inside it; both reach the same
     * <folder>.metadata file.
     */
    private static PendingFile readFileMetadata(File dir) throws IOException {
        return readMetadataFile(new File(dir.getParent(), dir.getName() + ".metadata"));
    }

    /**
     * Only the first line is read. An empty file raises IOException instead of passing null to
     * deserialize.
     */
    private static PendingFile readMetadataFile(File metadataFile) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(metadataFile), "UTF-8"));

        String content = null;
        try {
            content = reader.readLine();
        } finally {
            FileUtils.closeQuietly(reader);
        }

        if (content == null) {
            throw new IOException("The file is there, but there is no content to be read.");
        }

        return PendingFile.deserialize(content);
    }

    /**
     * An update is pushed only when the file's time is strictly later than the stored one, so
     * equal times are skipped. Errors are logged and swallowed so that observer callbacks and the
     * scan loop carry on.
     */
    private static void pushPendingUpdate(File file) {

        try {
            PendingFile pending = readDirMetadata(file);
                
            Date pendingFileModDate = pending.getLastModified();
            Date localFileModDate = new Date(file.lastModified());

            if (localFileModDate.compareTo(pendingFileModDate) > 0) {
                // Reports an event with the lower-cased file extension before the import starts.
                SharePlusApplication.getUtilsManager().sendEvent("Document Type", "Save Back",
                        PathUtils.toLowerCase(PathUtils.getFileExtension(file.getAbsolutePath())));
                importFile(file, pending);
            }
        } catch (DataManagerException e) {
            Log.e("SyncFileHelper", "Error when inserting pending update", e);
        } catch (IOException e) {
            Log.e("SyncFileHelper", "IO error when inserting pending update", e);
        }
    }

    /**
     * Only the first listed entry of a document folder is used; an empty folder gives null.
     */
    private static File firstChild(File folder) {
        //noinspection ConstantConditions
        File[] children = folder.listFiles();
        return (0 < children.length ? children[0] : null);
    }

    /**
     * The expiry is 1000*60*60*24 = 86,400,000 ms. A file last modified at T is removed once the
     * current time passes T plus 24 hours. The file goes first, then the metadata, then the
     * folder, which can only be deleted once it is empty.
     */
    private static boolean cleanupIfStale(File file) {
        final long EXPIRATION_PERIOD = 1000 * 60 * 60 * 24;
        Date cutoff = new Date(file.lastModified() + EXPIRATION_PERIOD);

        if (new Date().compareTo(cutoff) > 0) {

            File webDir = file.getParentFile();
            File metadata = getMetadataFile(file);

            boolean success = file.delete();
            success &= metadata.delete();
            success &= webDir.delete();

            if (!success) {
                Log.e("SyncFileHelper", "There was a problem deleting the files for: "
                        + file.getAbsolutePath());
            }

            // Returns true even if some deletions failed, so the caller does not start observing a
            // half-removed document.
            return true;
        }

        return false;
    }

    /**
     * For each root folder the filter accepts, this pushes any pending edit, removes stale
     * documents and observes the rest. SyncFilterHolder must hold a filter before the first scan,
     * because getFilter's result is used without a null check.
     */
    private static void scanExternalStorage() {

        if (scanned) {
            // Only do the scan once per application restart.
            return;
        }

        // The flag is set before the storage checks, so an unreachable directory is not retried on
        // later calls.
        scanned = true;

        File externalDir = AppContextHolder.getInstance().getContext().getExternalFilesDir(null);
        if (externalDir == null) {
            Log.e("SyncFileHelper", "Could not access the external storage directory - filesDir is NULL");
            return;
        }

        File[] rootFiles = externalDir.listFiles();
        if (rootFiles == null) {
            Log.e("SyncFileHelper", "Could not access the external storage directory - listFiles returns NULL");
            return;
        }

        for (File rootFile : rootFiles)
        {
            if (SyncFilterHolder.getInstance().getFilter().accept(rootFile)) {

                File child = firstChild(rootFile);
                if (child == null) continue;

                // The pending edit is pushed before the staleness check, so an edit is still sent
                // before its files are deleted.
                pushPendingUpdate(child);

                boolean deleted = cleanupIfStale(child);

                if (deleted) continue;

                startObserving(child.getAbsolutePath(), false);
                startObserving(rootFile.getAbsolutePath(), true);
            }
        }
    }

    /**
     * Refreshes the internal state.
     */
    public static synchronized void refresh() {
        // Has an effect only on the first call in a process; after that the scan returns at once.
        scanExternalStorage();
    }

    /**
     * The path is the observer's own watched file, not the name given with the event.
     */
    static synchronized void onFileWritten(String path) {
        pushPendingUpdate(new File(path));
    }

    /**
     * The path is the document folder. Its metadata supplies the file name, and the file's
     * observer is restarted because a move replaced the file at that path. The moved-in file is
     * then pushed if it is newer.
     */
    static synchronized void onFileMoved(String path) {
        try {
            PendingFile pending = readFileMetadata(new File(path));

            File actual = new File(path, pending.getFileName());
            String absPath = actual.getAbsolutePath();

            stopObserving(absPath);
            startObserving(absPath, false);

            pushPendingUpdate(actual);
        } catch (IOException e) {
            Log.e("SyncFileHelper", "There was a problem loading the metadata file for: "
                    + path);
        }
    }
}
