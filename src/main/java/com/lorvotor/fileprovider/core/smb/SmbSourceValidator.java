package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;

/**
 * Validates SMB sources.
 */
public interface SmbSourceValidator {

    /**
     * Checks if an {@link SmbSource SmbSource} is reachable.
     * @param source The source to be checked.
     * @return True if the source is reachable, otherwise false.
     * @throws FPAccessDeniedException File access denied.
     * @throws FPAuthenticationNeededException Authentication is needed but is not provided.
     * @throws FPConnectivityException SMB server is down.
     * @throws FPGenericException Generic exception.
     * @throws FPItemNotFoundException File does not exist.
     */
    boolean checkReachable(SmbSource source) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException;

    /**
     * Checks if an URL is a valid SMB URL.
     * @param smbUrl The SMB URL to be checked.
     * @return True if the URL is a valid SMB URL, otherwise false.
     */
    boolean isValidUrl(String smbUrl);
}
