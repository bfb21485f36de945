package com.lorvotor.fileprovider.core.smb;

import android.text.TextUtils;

import com.lorvotor.fileprovider.core.PathUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for smb files.
 */

public final class SmbUtils {

    /**
     * Prefixes an SMB file path with "Smb_".
     */
    public static String toCacheKey(String smbPath) {
        return "Smb_" + smbPath;
    }

    /**
     * Joins the parts of an SMB path with slashes.
     */
    public static String normalizePath(String smbPath) {
        String[] array = PathUtils.splitPath(smbPath);
        return StringUtils.join(array, "/");
    }

    /**
     * Also true when the third part exists but is empty.
     */
    public static boolean isServerMissing(String smbPath) {
        String serverName = getServerName(smbPath);
        return TextUtils.isEmpty(serverName);
    }

    public static String getServerName(String smbPath) {
        String[] array = PathUtils.splitPath(smbPath);
        // The server name is the third part of splitPath's result. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        return array[2];
    }
}
