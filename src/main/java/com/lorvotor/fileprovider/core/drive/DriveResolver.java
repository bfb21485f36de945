/*
 * Name-result callback that removes the Drive source named by the string it receives.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.core.resolver.BaseResolver;

public final class DriveResolver extends BaseResolver {
    private final DriveSourceManager store;

    public DriveResolver(DriveSourceManager store) {
        this.store = store;
    }

    @Override
    public void resolveName(final String accountName) {
        // The received name is used directly as the key of the source to remove.
        this.store.removeSource(accountName);
    }
}
