package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.field.FavoriteItem;

/**
 * hasFavorite has the same signature as DataManager.isFavorite, and getFavorites as
 * DataManager.getFavorites.
 */
public interface ConnectionProvider {

    void deleteFavorite(String key);

    void saveFavorite(FavoriteItem favorite);

    boolean hasFavorite(String key);

    CursorPair getFavorites();

    void deleteFavoritesByPrefix(String prefix);

}
