package com.lorvotor.fileprovider.core.smb;

/**
 * Creates SmbClient instances for the SMB source.
 */
public interface SmbClientFactory {

    /**
     * Builds one SmbClient for the given source, which is its only input.
     */
    SmbClient createClient(SmbSource source);
}
