package com.lorvotor.shareplus.provider;

import android.net.Uri;

/**
 * All {@link android.net.Uri}'s used for querying Shares Favorites Content Provider.
 */
public final class FavoritesContract
{
    /**
     * The "Favorites" segment is appended to the uri ProviderUris.buildUri gives for "favorites".
     */
    public static final Uri favoritesUri =
        Uri.withAppendedPath(ProviderUris.buildUri("favorites"), "Favorites");
}
