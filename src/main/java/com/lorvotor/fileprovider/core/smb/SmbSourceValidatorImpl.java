/*
 * Checks that an SMB source can be reached by listing the children of its host through
 * SmbConnection, and checks URL syntax by parsing the URL with jcifs.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;

import java.net.MalformedURLException;

import jcifs.smb.SmbFile;

/**
 * Validates SMB sources.
 */
public final class SmbSourceValidatorImpl implements SmbSourceValidator {

    private final SmbConnection client;

    public SmbSourceValidatorImpl(SmbConnection client) {
        this.client = client;
    }

    @Override
    public boolean checkReachable(SmbSource source) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        // Failures surface as the declared exceptions, so this either returns true or throws and
        // never returns false; the listing itself is discarded.
        client.listChildren(source.getHost(), source, null);
        return true;
    }

    @Override
    public boolean isValidUrl(String smbUrl) {
        try {
            // Only a MalformedURLException from parsing counts as invalid.
            new SmbFile(smbUrl);
            return true;
        }
        catch (MalformedURLException e) {
            return false;
        }
    }

}
