/*
 * Keeps the registered SMB sources in a backing store, builds each source's id from the provider
 * id and host, and maps any path to the nearest registered source above it.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.core.PathUtils;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.Collection;

public final class SmbSourceRegistryImpl implements SourceRepository {

    private final SourceInfo providerInfo;
    private final SmbSourceStore sourceStore;

    public SmbSourceRegistryImpl(SourceInfo providerInfo, SmbSourceStore sourceStore) {
        this.providerInfo = providerInfo;
        this.sourceStore = sourceStore;
    }

    @Override
    public synchronized SourceInfo getInfo() {
        return providerInfo;
    }

    @Override
    public Collection<SourceInfo2> getEntries() {
        // Returns a new list, so callers can change it without changing the store's collection.
        return new ArrayList<SourceInfo2>(sourceStore.getSources());
    }

    @Override
    public void addSource(String label, String host, ItemFields credentials)
            throws FPSourceAlreadyExistsException {
        // The host is given a trailing '/', so "srv" and "srv/" give the same source.
        final String rootTreeCanonicalPath = withTrailingSlash(host);
        final String treePath = buildSourceId(rootTreeCanonicalPath);
        final SmbSource source = new SmbSource(treePath, providerInfo, label, rootTreeCanonicalPath, credentials);
        sourceStore.addSource(source);
    }

    private String buildSourceId(String rootTreeCanonicalPath) {
        // Joins the provider id, "_" and the slashed host, so provider id "p" and host "srv" give
        // "p_srv/".
        return String.format("%s%s%s", providerInfo.getId(), "_", rootTreeCanonicalPath);
    }

    private String withTrailingSlash(String host) {
        return !host.endsWith("/") ? host + "/" : host;
    }

    @Override
    public SmbSource getSource(String sourcePath)
            throws FPSourceNotFoundException {
        SmbSource source = sourceStore.getSource(sourcePath);
        if (source == null) {
            // Walk up the path until a registered source is found.
            String path = sourcePath;
            // Each pass removes the segment at index i from path, starting with the last one, and
            // looks the shorter path up, so the deepest registered ancestor wins.
            final String[] segments = PathUtils.splitPath(path);
            for (int i = segments.length - 1; i >= 0; i--) {
                path = PathUtils.parentPath(path, segments[i]);
                source = sourceStore.getSource(path);
                if (source != null) {
                    break;
                }
            }
            // Thrown only when neither the full path nor any of its parents is registered.
            if (source == null) {
                throw new FPSourceNotFoundException(ResourceStrings.getString2(R.string.fp_source_not_found, new Object[0]));
            }
        }
        return source;
    }

    @Override
    public void removeSource(String itemSegment) {
        sourceStore.removeSource(itemSegment);
    }
}
