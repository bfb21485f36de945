package com.lorvotor.shareplus.reporter;

/**
 * Parts that may be included in a report.
 */
public enum ReportField
{
    /**
     * Listing a field here adds nothing by itself; each collector checks for the fields it
     * handles.
     */
    APP_VERSION_CODE,
    APP_VERSION_NAME,
    PACKAGE_NAME,
    FILE_PATH,
    PHONE_MODEL,
    ANDROID_VERSION,
    USER_COMMENT,
    STACK_TRACE,
    LOGCAT,
    USER_CRASH_DATE,
    BRAND
}
