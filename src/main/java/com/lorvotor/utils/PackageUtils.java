/*
 * Checks whether a package is installed by asking the package manager for its application info; a
 * NameNotFoundException means the package is absent and returns false.
 */
package com.lorvotor.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils {
    
    private static PackageUtils instance = new PackageUtils();

    private PackageUtils() {
    }
    
    public static boolean isPackageInstalled(Context context, String pkgName) {
        try{
            context.getPackageManager().getApplicationInfo(pkgName, 0);
            return true;
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }
}
