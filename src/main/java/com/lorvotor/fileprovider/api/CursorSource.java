/*
 * Declares how a cursor of items is fetched for a source id under a cancel signal.
 * FileProviderRegistry holds one implementation, reached through getQuery.
 */
package com.lorvotor.fileprovider.api;

import android.database.Cursor;

import com.lorvotor.commons.CancelSignal;

/**
 * Strategy for retrieving an item cursor.
 */
public interface CursorSource {
    Cursor query(String sourceId, CancelSignal cancelSignal)
            throws FPAccessDeniedException, FPAuthenticationNeededException,
            FPConnectivityException, FPGenericException, FPItemNotFoundException, FPProviderNotFoundException, FPSourceNotFoundException;
}
