/*
 * Reads the report fields declared in this class's own ReportFields annotation through reflection;
 * the annotation's runtime retention is what lets getFields find it.
 */
package com.lorvotor.shareplus.reporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simple report configuration using annotations
 */
@ReportFields(fields = {
	ReportField.USER_COMMENT,
	ReportField.ANDROID_VERSION,
	ReportField.APP_VERSION_NAME,
	ReportField.APP_VERSION_CODE,
	ReportField.USER_CRASH_DATE,
	ReportField.BRAND,
	ReportField.PHONE_MODEL,
	ReportField.STACK_TRACE,
	ReportField.LOGCAT
})
public final class ReportConfiguration 
{
	private ReportConfiguration()
	{}
	
    /**
     * Acquires the report fields. 
     * @return the report fields; null if none have been specified
     */
    public static List<ReportField> getFields()
    {
        List<ReportField> fields = null;
        if ( ReportConfiguration.class.isAnnotationPresent(ReportFields.class))
        {
            ReportFields annotation =
            		ReportConfiguration.class.getAnnotation(ReportFields.class);
            // Wraps the annotation's array in a new ArrayList so callers get a list that can grow
            // or shrink, unlike the fixed-size one from Arrays.asList.
            fields = new ArrayList<ReportField>(
                Arrays.asList(annotation.fields()));
        }

        return fields;
    }
}
