/*
 * Reports whether the Dropbox app package is installed, checking through the app-wide context on
 * each call with no caching.
 */
package com.lorvotor.fileprovider.core.dropbox.util;

import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.PackageUtils;

public class DropboxAppChecker {
    private static DropboxAppChecker instance = new DropboxAppChecker();

    public static boolean isDropboxInstalled() {
        return PackageUtils.isPackageInstalled(AppContextHolder.getInstance().getContext(), "com.dropbox.android");
    }
}
