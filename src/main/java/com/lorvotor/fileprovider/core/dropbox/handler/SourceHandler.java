/*
 * Removes a stored Dropbox source when the resolver base class hands this class its name; the name
 * goes to the source store unchanged.
 */
package com.lorvotor.fileprovider.core.dropbox.handler;

import com.lorvotor.fileprovider.core.dropbox.DropboxSourceStore;
import com.lorvotor.fileprovider.core.resolver.BaseResolver;

public final class SourceHandler extends BaseResolver {
    private final DropboxSourceStore source;

    public SourceHandler(DropboxSourceStore source) {
        this.source = source;
    }

    @Override
    public void resolveName(String name) {
        source.removeSource(name);
    }
}
