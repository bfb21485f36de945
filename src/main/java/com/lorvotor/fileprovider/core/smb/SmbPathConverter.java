package com.lorvotor.fileprovider.core.smb;

/**
 * Converts between Windows paths and SMB URLs.
 */
public interface SmbPathConverter {

    /**
     * Converts a path to a Windows path; a path that already is an SMB URL only gets forward slashes.
     */
    String toWindowsPath(String smbUrl);

    /**
     * Converts a Windows path to an SMB URL.
     */
    String toSmbUrl(String windowsPath);
}
