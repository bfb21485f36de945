/*
 * Builds file paths. It gives the app data directory and two fixed subfolders of it, joins path
 * parts with one separator between them, and splits '/'-separated names into file name, base name
 * and extension.
 */
package com.lorvotor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

public final class PathUtils {
	/**
	 * Returns the data directory path of the application.
	 */
	public static  String getDataDir(Context context) {
		String aResult;
		try {
			PackageInfo aPackageInfo;
			// Reads dataDir from the app's own PackageInfo; NameNotFoundException is rethrown
			// unchecked, so callers handle no checked exception.
			aPackageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			String aRaw = aPackageInfo.applicationInfo.dataDir;
			aResult = aRaw;
			
		} catch( PackageManager.NameNotFoundException error ) {
			throw new RuntimeException( error );
		}
		return aResult;
	}

	
	public static String getDashboardDir(Context context) {
		return getDataDir(context) + File.separator + "AppDashboard";
	}

	
	public static String getPendingUpdatesDir(Context context) {
		return getDataDir(context) + File.separator + "PendingUpdates";
	}
	
	
	
	/**
	 * Joins the 2 passed path strings and ensures a valid path is produced.
	 */
	public static String joinPath(String path, String part)
	{
		// A null part leaves path unchanged. Otherwise one separator is ensured and one leading
		// separator of part is dropped, so "a/" + "/b" and "a" + "b" both give "a/b".
		final String separator = File.separator;
		
		if (part != null) {
			if( !StringUtils.endsWithIgnoreCase(path, separator) )path += separator;
			if( StringUtils.startsWithIgnoreCase(part, separator) ) {
				path += part.substring(1);
			}
			else {
				path += part;
			}
		}

		return path;
	}
	
	public static String joinPaths(String basePath, String... parts)
	{
		String result = basePath;
		for(String part : parts) {
			result = joinPath(result, part);
		}
		return result;
	}

	public static String joinPathList(String basePath , List<String> parts) {
		String result = basePath;
		for(String part : parts) {
			result = joinPath(result, part);
		}
		return result;
	}
	
	/**
	 * Cuts at the last dot of the file name: "dir/report.v2.pdf" gives "report.v2", and a name
	 * without a dot is returned whole.
	 */
	public static String getFileBaseName(String file) {
		String result = getFileName(file);
		
		if (result == null) {
			result = null;
		}
		else {
			int index = result.lastIndexOf(".");
			if (index >= 0)
			{
				result = result.substring(0, index);
			}
		}
		
		return result;
	}

	/**
	 * Takes the last dot-separated token: "a/b.tar.gz" gives "gz", while "README" and "name." give
	 * null.
	 */
	public static String getFileExtension(String file) {
		String result = null;
		
		final String name = getFileName(file);
		if (name != null) {
			String[] tokens = name.split("\\.");
			if (tokens.length > 1) {
				result = tokens[tokens.length - 1];
			}
		}
		
		return result;
	}
	
	public static String toLowerCase(String text) {
		return text == null ? null : text.toLowerCase(Locale.getDefault());
	}
	
	/**
	 * Splits on '/' only, not File.separator; split drops the trailing empty token, so "a/b/"
	 * gives "b".
	 */
	public static String getFileName(String file)
	{
		final String result;
		
		if (file == null) {
			result = null;
		}
		else {
			String[] tokens = file.split("\\/");
			result = tokens[tokens.length - 1];			
		}
		
		return result;
	}

}
