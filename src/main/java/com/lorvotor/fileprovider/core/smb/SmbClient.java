package com.lorvotor.fileprovider.core.smb;

import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Performs SMB actions.
 */
public interface SmbClient {
    /**
     * Lists the items inside an SMB server.
     * @param smbUrl The url of the SMB server.
     * @return Array of SMB items inside the server.
     * @throws MalformedURLException
     * @throws SmbException
     */
    SmbFile[] listFiles(String smbUrl) throws MalformedURLException, SmbException;

    /**
     * Get a specific item from an SMB server.
     *
     * @param smbUrl The url of the SMB item.
     * @return The requested SMB item.
     * @throws MalformedURLException
     */
    SmbFile getFile(String smbUrl) throws MalformedURLException;
}
