package com.lorvotor.shareplus.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * A wrapper for {@link android.content.pm.PackageManager}.
 */
public final class PackageManagerWrapper 
{
    private final Context context;

    /**
     * Constructs a PackageManagerWrapper object
     * @param context the context of the current app
     */
    public PackageManagerWrapper(Context context)
    {
        this.context = context;
    }
    
    /**
     * Checks if the app of the given Context has been granted
     * the given permission.
     * @param permission permission to check
     * @return true if the permission has been granted, 
     * 		   false otherwise
     */
    public boolean hasPermission(String permission)
    {
    	// A missing PackageManager counts as not granted.
    	PackageManager packageManager = context.getPackageManager();
    	if ( packageManager != null)
    	{
	        try
	        {
	            // Runtime exceptions from the package manager are treated as not granted, so this
	            // never throws them.
	            return packageManager.checkPermission(
	                permission, context.getPackageName()) == 
	                    PackageManager.PERMISSION_GRANTED;
	        }
	        catch(RuntimeException e)
	        {
	        	// ignored, treated as not granted
	        }
    	}
        return false;
    }
    
    /**
     * Returns current application PackageInfo if available.
     * @return the PackageInfo of the app or {@literal null} 
     * 		   if it cannot be retrieved.
     */
    public PackageInfo getPackageInfo()
    {
        PackageInfo info = null;
       	PackageManager packageManager = context.getPackageManager();
       	if ( packageManager != null)
    	{
	        try
	        {
	            // Flags 0 request only basic info, which is enough for versionCode and
	            // versionName.
	            info = packageManager.getPackageInfo(
	                context.getPackageName(), 0);
	        } 
	        catch (PackageManager.NameNotFoundException e)
	        {
	        	Log.w(PackageManagerWrapper.class.getSimpleName(), 
	        			"Failed to find PackageInfo for current App : " + 
	        					 context.getPackageName());
	        }
	        catch(RuntimeException e)
	        {
	        	// ignored, no package info available
	        }
    	}

        // This is null when the package manager is missing, the package is not found or a runtime
        // exception occurred.
        return info;
    }
}
