/*
 * Contract for turning a jcifs SmbFile of a source into provider metadata. createItem may surface
 * SMB failures as any of the declared FP exceptions, while buildDisplayName declares none and only
 * yields a label string.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;

import jcifs.smb.SmbFile;

/**
 * Builds the metadata for a SMB file.
 */
public interface SmbItemMetadataFactory {
    FPItem createItem(SmbSource source, SmbFile smbFile) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException;

    String buildDisplayName(SmbSource source, SmbFile smbFile);
}
