/*
 * Singleton PresenterProvider whose getPresenter builds a DropboxAuthPresenterImpl. It wires in
 * the registry's source manager as the session API and the registry's source store.
 */
package com.lorvotor.fileprovider.core.dropbox.ui.auth;

import com.lorvotor.fileprovider.core.dropbox.DropboxRegistry;

public final class DefaultPresenterProvider implements PresenterProvider {
    private static final PresenterProvider INSTANCE =
        new DefaultPresenterProvider();

    public static PresenterProvider getInstance() {
        return INSTANCE;
    }
    private DefaultPresenterProvider() {}

    @Override
    public DropboxAuthPresenter getPresenter() {
        final DropboxRegistry registry = DropboxRegistry.getInstance();
        // A new presenter on every call, so callers never share presenter state.
        return new DropboxAuthPresenterImpl(
                registry.getSourceManager(),
                registry.getSourceStore());
    }
}
