/*
 * Builds the device and app part of a crash report as newline-terminated KEY=value lines, gated by
 * the selected report fields. Values come from Build constants, from the app's PackageInfo via
 * PackageManagerWrapper, and from the current time. Each lookup that may throw is caught and
 * logged, so one failure leaves the other lines in place.
 */
package com.lorvotor.shareplus.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Collects information on device, api version and etc.
 */
public final class ReportInfoCollector 
{
    private Context context;
    private List<ReportField> fields;

    /**
     * Constructs a new ReportInfoCollector object
     * @param context context
     * @param fields selected report fields
     */
	public ReportInfoCollector(Context context, List<ReportField> fields)
	{
        this.context = context;
		this.fields = fields;
	}
	
	/**
	 * Collects information from various API calls, 
	 * and app specific APIs. 
     * @return report part
	 */
	public String collect()
	{
		// The bounded list keeps at most as many parts as there are selected fields, so once more
		// lines than that are added the earliest ones drop off. Its toString joins the lines with
		// no separator and relies on each line ending in its own newline.
		LinkedList<String> reportParts = new BoundedLinkedList<String>(fields.size());
		PackageManagerWrapper packageManagerWrapper = 
				new PackageManagerWrapper(context);

	    if ( fields.contains(ReportField.ANDROID_VERSION) )
	    {
	    	try
	    	{
				reportParts.add("ANDROID_VERSION=" + 
						Build.VERSION.RELEASE + "\n");
	    	}
	    	catch(RuntimeException e)
	    	{
	    		Log.e(ReportInfoCollector.class.getSimpleName(), 
	    				"Error while retrieving ANDROID_VERSION data", e);	    		
	    	}
	    }

        PackageInfo packageInfo;
        packageInfo = packageManagerWrapper.getPackageInfo();
        // When package info cannot be had, both version lines are skipped together and only an
        // error is logged.
        if (packageInfo != null)
        {
           	if ( fields.contains(ReportField.APP_VERSION_CODE) )
        		reportParts.add("APP_VERSION_CODE=" +
        			Integer.toString(packageInfo.versionCode) + "\n");
        	
            // A null versionName is reported as "not set" rather than as the text null.
            String versionName = packageInfo.versionName != null ? 
            		packageInfo.versionName : "not set";
            if ( fields.contains(ReportField.APP_VERSION_NAME) )
            	reportParts.add("APP_VERSION_NAME=" + versionName + "\n");
        }
        else
        { 
           Log.e(ReportInfoCollector.class.getSimpleName(), "Package info unavailable");  
        }

        // Unlike the other lines, the crash date is added whatever fields are selected.
        try
        {
            Calendar calendar = new GregorianCalendar();
            // Locale.ENGLISH keeps the date's digits and formatting independent of the device
            // locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH);
            reportParts.add("USER_CRASH_DATE=" + 
                simpleDateFormat.format(calendar.getTimeInMillis()) + "\n");
        }
        catch(RuntimeException e)
        {
            Log.e(ReportInfoCollector.class.getSimpleName(), 
                    "Error while retrieving USER_CRASH_DATE data", e);          
        }
        if ( fields.contains(ReportField.BRAND) )
        {
	        try
	        {
				reportParts.add("BRAND=" + Build.BRAND + "\n");
	        }
	        catch(RuntimeException e)
	        {
	            Log.e(ReportInfoCollector.class.getSimpleName(), 
	                    "Error while retrieving BRAND data", e);          
	        }

        }
        if ( fields.contains(ReportField.PHONE_MODEL) )
        {
	        try
	        {
				reportParts.add("PHONE_MODEL=" + Build.MODEL + "\n");
	        }
	        catch(RuntimeException e)
	        {
	            Log.e(ReportInfoCollector.class.getSimpleName(), 
	                    "Error while retrieving PHONE_MODEL data", e);          
	        }

        }

		return reportParts.toString();
	}
}
