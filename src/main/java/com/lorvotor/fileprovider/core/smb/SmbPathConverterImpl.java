package com.lorvotor.fileprovider.core.smb;

/**
 * Converts between Windows paths and SMB URLs.
 */
public final class SmbPathConverterImpl implements SmbPathConverter {
    @Override
    public String toWindowsPath(String smbUrl) {
        String path = smbUrl.trim();
        if (path.startsWith("smb://")) {
            return path.replace("\\", "/");
        }
        else {
            // Empty input stays empty instead of becoming a bare prefix, e.g. "server/share"
            // becomes "\\server\share".
            if (!path.startsWith("\\\\") && path.length() > 0) {
                path = "\\\\" + path;
            }
            return path.replace("/", "\\");
        }
    }

    @Override
    public String toSmbUrl(String windowsPath) {
        String path = windowsPath.trim().replace("\\\\", "");
        if (!path.startsWith("smb://")) {
            path = "smb://" + path;
        }
        return path.replace("\\", "/");
    }
}
