/*
 * Contract for turning a jcifs SmbException raised while working with an SMB source into one of
 * the provider's FP exceptions, chosen with access to that source.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;

import jcifs.smb.SmbException;

public interface SmbErrorHandler {
    void handleError(SmbException e, SmbSource source) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException;
}
