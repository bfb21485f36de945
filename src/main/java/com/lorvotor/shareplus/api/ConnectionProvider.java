package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.field.FavoriteItem;

/**
 * hasAccount and getConnection have the same signatures as the DataManager methods of those names.
 */
public interface ConnectionProvider {

    void deleteFavorite(String key);

    void applyRequest(FavoriteItem data);

    boolean hasAccount(String accountKey);

    CursorPair getConnection();

    void deleteFavoritesByPrefix(String prefix);

}
