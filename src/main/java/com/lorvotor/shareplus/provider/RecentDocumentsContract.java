package com.lorvotor.shareplus.provider;

import android.net.Uri;

/**
 * All {@link android.net.Uri}'s used for querying Shares RecentDocuments Content Provider.
 */
public final class RecentDocumentsContract
{
    /**
     * The "RecentDocuments" segment is appended to the uri built for "recentdocuments".
     */
    public static final Uri recentDocumentsUri =
        Uri.withAppendedPath(ProviderUris.buildUri("recentdocuments"), "RecentDocuments");
}
