/*
 * Adapts a string result callback so that each onResult value is forwarded to resolveName, which
 * subclasses implement.
 */
package com.lorvotor.fileprovider.core.resolver;

import com.lorvotor.fileprovider.callbacks.StringResultCallback;

public abstract class BaseResolver implements StringResultCallback {
    public abstract void resolveName(String newName);

    @Override
    public final void onResult(String newName) {
        this.resolveName(newName);
    }
}
