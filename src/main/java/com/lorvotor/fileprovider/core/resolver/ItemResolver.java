/*
 * Turns an item id into a runnable that opens the item's local file. It looks the item up in local
 * storage. When no upload is pending for the item, it asks the provider's resolver for a newer
 * copy and stores any result as the new entry. The file of the resulting entry goes to
 * FileRunnableFactory, which builds the task.
 */
package com.lorvotor.fileprovider.core.resolver;

import android.content.Context;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ResolvedItem;
import com.lorvotor.fileprovider.callbacks.TaskFactory;
import com.lorvotor.fileprovider.core.FileRunnableFactory;
import com.lorvotor.fileprovider.core.storage.FileItem;
import com.lorvotor.fileprovider.core.storage.FileStorage;
import com.lorvotor.fileprovider.core.storage.FileUpdateStore;
import com.lorvotor.fileprovider.core.storage.StoredFile;

import java.io.File;

public final class ItemResolver implements TaskFactory {
    private FileRunnableFactory sourceStore;
    private FileStorage itemLookup;
    /**
     * This type has the same simple name as this class but lives in another package, so the full
     * name is used.
     */
    private com.lorvotor.fileprovider.callbacks.ItemResolver fileFetcher;
    private FileUpdateStore pathMatcher;

    public ItemResolver(FileRunnableFactory sourceStore, FileStorage itemLookup, com.lorvotor.fileprovider.callbacks.ItemResolver fileFetcher, FileUpdateStore pathMatcher) {
        this.sourceStore = sourceStore;
        this.itemLookup = itemLookup;
        this.fileFetcher = fileFetcher;
        this.pathMatcher = pathMatcher;
    }

    @Override
    public Runnable createTask(Context context, String itemId, CancelableProgress progress) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
        // Resolution happens inside createTask, so any download finishes before the runnable
        // exists, and its errors are thrown to the caller.
        File file = resolveFile(itemId, progress);
        return sourceStore.createRunnable(context, file);
    }

    private File resolveFile(String itemId, CancelableProgress progress) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
        StoredFile entry = this.itemLookup.find(itemId);
        // Only items with no pending upload go through the fetcher. An item with a local edit
        // waiting to upload is opened from the cache as is.
        if (this.pathMatcher.findByItemId(itemId) == null) {
            // The cached version is passed to the fetcher, which downloads only when it changed.
            // It is null when no entry is cached.
            String namespace = (entry != null) ? entry.getItem().getVersion() : null;
            // With DriveItemResolver, null comes back when the versions match, when the remote
            // file is missing, or when the download yields no path. In each of those cases the
            // cached entry stays as it is.
            ResolvedItem fetchResult = this.fileFetcher.resolveItem(itemId, namespace, progress);
            if (fetchResult != null) {
                File file = fetchResult.getPath();
                FileItem newEntry = new FileItem(itemId, fetchResult.getId(), fetchResult.getName(), fetchResult.getMimeType());
                // The stored entry replaces the local variable, so the freshly fetched file is the
                // one that gets opened.
                entry = this.itemLookup.store(file, newEntry);
            }
        }

        // Not found is reported only when nothing was cached and nothing was fetched.
        if (entry == null) {
            throw new FPItemNotFoundException();
        } else {
            return entry.getFile();
        }
    }
}
