package com.lorvotor.utils;

import android.content.Context;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.StatusLine;

public final class ResourceStrings {
	
	/**
	 * Filled by the static initializer through getString2, so AppContextHolder must already supply
	 * a context on first use of this class. Messages keep the language in effect at that moment.
	 */
	private final static Map<ErrorType, String> errorMessages = Collections.unmodifiableMap(new HashMap<ErrorType, String>() {{
			put(ErrorType.UNAUTHORIZED, getString2(R.string.saf_authentication_error));
			put(ErrorType.SERVER_ERROR, getString2(R.string.saf_help_information));
			put(ErrorType.REQUEST_FAILED, getString2(R.string.saf_help_information));
			put(ErrorType.RESPONSE_FORMAT_ERROR, getString2(R.string.saf_response_format_error));
			put(ErrorType.RESPONSE_PROCESSING_ERROR, getString2(R.string.saf_response_processing_error));
			put(ErrorType.SERVER_COMMUNICATION_FAILED, getString2(R.string.saf_communication_failed));
			put(ErrorType.GENERIC_APPLICATION_ERROR, getString2(R.string.saf_generic_application_error));
			put(ErrorType.CONNECTION_ERROR, getString2(R.string.saf_connection_error));		
			put(ErrorType.SERVER_CONNECT_TIMEOUT, getString2(R.string.saf_server_connect_timeout));
			put(ErrorType.SERVER_CONNECT_ERROR, getString2(R.string.saf_server_connect_error));
			put(ErrorType.UNKNOWN_HOST, getString2(R.string.saf_unknown_host));
			put(ErrorType.NO_ROUTE_TO_HOST, getString2(R.string.no_route_to_host));
			put(ErrorType.SSL_HANDSHAKE_ERROR, getString2(R.string.ssl_handshake_error));
	}});
	
	/**
	 * Formats a string resource by id.
	 * 
	 * @param r The Resource instance with which to find the string resource.
	 * @param id The resource to look up.
	 * @param params The data used to format the string.
	 * @return A string with the default UI culture and containing the passed params.
	 */
	public static String formatString(final Resources r, int id, Object... params) {
		// Formats with String.format in the default locale, whereas getString2 formats through the
		// Context.
		return String.format(r.getString(id), params);
	}
	
	/**
	 * Returns the string resource with the given id, formatted with the given arguments.
	 */
	public static String getString2(int id, Object... args) {
		return AppContextHolder.getInstance().getContext().getString(id, args);
	}
	
	/**
	 * Returns the plural string resource with the given id.
	 * Plural translations are selected through quantity.
	 */
	public static String getQuantityString2(int id, int quantity, Object... args) {
		return AppContextHolder.getInstance().getContext().getResources().getQuantityString(id, quantity, args);
	}
	
	public static String getStringByName(final String name) {
		Context context = AppContextHolder.getInstance().getContext();
		// getIdentifier returns 0 when no string resource has that name, and that is mapped to
		// null here.
		int resourceId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return resourceId != 0 ? context.getString(resourceId) : null;
	}
	
	public static String getErrorMessage(final ErrorType errorType) {
		// Returns null for error types absent from the table.
		return errorMessages.get(errorType);
	}
	
	public static String getHttpErrorMessage(StatusLine statusLine) {
		// Lets a status code have its own message: 404 looks up a string named "error_404". Codes
		// without one fall back to generic text showing the code and the reason phrase.
		final String errorResourceName = "error_" + statusLine.getStatusCode();
		String errorMessage = getStringByName(errorResourceName);
		if (errorMessage == null) {
			errorMessage = getString2(R.string.error_http_generic, statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}
		
		return errorMessage;
	}
}
