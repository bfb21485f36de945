/*
 * Fetches an FPItem by id, uploads a local file path to a source, checks access to a source, and
 * tests whether a provider app is installed or enabled. FileProviderRegistry holds the active
 * implementation.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.commons.CancelableProgress;

/**
 * Retrieves and uploads items and checks providers
 */
public interface Provider {
    FPItem getItem(String itemId)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPProviderNotFoundException, FPSourceNotFoundException;

    /**
     * Returns a string. Besides the usual failures, it may report cancellation or a version
     * conflict, and the conflict exception carries the version.
     */
    String uploadItem(String sourceId, String filePath, String path, boolean guest, CancelableProgress progress)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPProviderNotFoundException, FPSourceNotFoundException;

    /**
     * Returns a boolean, and also throws on denial, missing authentication, connectivity problems
     * or a missing source or provider.
     */
    boolean checkAccess(String sourceId, String provider)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPProviderNotFoundException, FPSourceNotFoundException;

    boolean isProviderInstalled(String appId) throws FPProviderNotFoundException;

    boolean isProviderEnabled(String appId) throws FPProviderNotFoundException;
}
