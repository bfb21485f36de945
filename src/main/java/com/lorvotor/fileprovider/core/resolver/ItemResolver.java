package com.lorvotor.fileprovider.core.resolver;

import android.content.Context;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.FetchResult;
import com.lorvotor.fileprovider.callbacks.TaskFactory;
import com.lorvotor.fileprovider.core.FileRunnableFactory;
import com.lorvotor.fileprovider.core.cache.FileEntry;
import com.lorvotor.fileprovider.core.cache.ItemEntry;
import com.lorvotor.fileprovider.core.cache.ItemLookup;
import com.lorvotor.fileprovider.core.cache.PathMatcher;

import java.io.File;

/**
 * Turns an item id into a runnable over its local file. Ids the path matcher does not recognise
 * are fetched and cached first.
 */
public final class ItemResolver implements TaskFactory {
    private FileRunnableFactory sourceStore;
    private ItemLookup itemLookup;
    private com.lorvotor.fileprovider.callbacks.ItemResolver fileFetcher;
    private PathMatcher pathMatcher;

    public ItemResolver(FileRunnableFactory sourceStore, ItemLookup itemLookup, com.lorvotor.fileprovider.callbacks.ItemResolver fileFetcher, PathMatcher pathMatcher) {
        this.sourceStore = sourceStore;
        this.itemLookup = itemLookup;
        this.fileFetcher = fileFetcher;
        this.pathMatcher = pathMatcher;
    }

    @Override
    public Runnable createTask(Context context, String itemId, CancelableProgress progress) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
        // The file is resolved before the runnable is created, so lookup and fetch failures
        // surface as exceptions from createTask rather than inside the task.
        File file = resolveFile(itemId, progress);
        return sourceStore.createRunnable(context, file);
    }

    private File resolveFile(String itemId, CancelableProgress progress) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
        ItemEntry entry = this.itemLookup.find(itemId);
        // Only ids the matcher returns null for go through the fetcher. Matched ids depend only on
        // the lookup entry.
        if (this.pathMatcher.match(itemId) == null) {
            // The cached entry's source name is passed to the fetcher. It is null when no entry is
            // cached.
            String namespace = (entry != null) ? entry.getSource().getName() : null;
            FetchResult fetchResult = this.fileFetcher.resolveItem(itemId, namespace, progress);
            // A null fetch result keeps the earlier entry, which may itself be null.
            if (fetchResult != null) {
                File file = fetchResult.getPath();
                FileEntry newEntry = new FileEntry(itemId, fetchResult.getId(), fetchResult.getName(), fetchResult.getMimeType());
                entry = this.itemLookup.store(file, newEntry);
            }
        }

        // The item is not found only when neither the lookup nor the fetch produced an entry.
        if (entry == null) {
            throw new FPItemNotFoundException();
        } else {
            return entry.getFile();
        }
    }
}
