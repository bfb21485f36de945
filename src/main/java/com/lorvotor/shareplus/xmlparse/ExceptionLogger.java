package com.lorvotor.shareplus.xmlparse;

import android.util.Log;

/**
 * Provide a simple interface for logging debug, warnings and errors.
 */
public final class ExceptionLogger {
	/**
	 * Log a given exception as debug information.
	 * 
	 * @param tag
	 *            Tag to uniquely identify the log message.
	 * @param e
	 *            Exception whose information to log.
	 */
	public static void logDebug(String tag, Throwable e) {
		// String.valueOf turns a null message into the text "null". e must not be null.
		Log.d(tag, String.valueOf(e.getMessage()), e);
	}

	/**
	 * Log a given exception as warning information.
	 * 
	 * @param tag
	 *            Tag to uniquely identify the log message.
	 * @param e
	 *            Exception whose information to log.
	 */
	public static void logWarning(String tag, Throwable e) {
		Log.w(tag, String.valueOf(e.getMessage()), e);
	}

	/**
	 * Log a given exception as error information.
	 * 
	 * @param tag
	 *            Tag to uniquely identify the log message.
	 * @param e
	 *            Exception whose information to log.
	 */
	public static void logError(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
