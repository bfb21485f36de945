/*
 * Builds content URIs by appending a name to a fixed authority prefix.
 */
package com.lorvotor.shareplus.provider;

import android.net.Uri;

public final class ProviderUris {
    public static Uri buildUri(String name) {
        return Uri.parse("content://com.lorvotor.shareplus." + name);
    }
}
