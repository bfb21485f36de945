/*
 * Converts app-scheme Uris into http URIs, recognizes the two app schemes case-insensitively, and
 * reads query parameters.
 */
package com.lorvotor.shareplus.xmlparse;

import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Various utilities to work with URIs.
 */
public final class UriUtils {
	public static URI toHttpUri(Uri uri) {
		URI location = null;
		String scheme = uri.getScheme();

		StringBuilder fileUri = new StringBuilder();
		if (scheme.equalsIgnoreCase("spluss")) {
			fileUri.append("https://");
		} else {
			fileUri.append("http://");
		}

		String authority = uri.getEncodedAuthority();
		String path = uri.getEncodedPath();
		if (authority.length() != 0 || path.length() != 0) {
			fileUri.append(authority);
			fileUri.append(path);

			try {
				location = new URI(fileUri.toString());
			} catch (URISyntaxException e) {
				Log.e("utilities",
						"Failed to extract URI from " + fileUri.toString());
			}
		}

		return location;
	}

	public static boolean isSharePlusScheme(Uri uri) {
		String scheme = uri.getScheme();

		return scheme.equalsIgnoreCase("spluss")
				|| scheme.equalsIgnoreCase("splus");
	}

	public static String getAction(Uri uri) {
		return getQueryParameter(uri, "action");
	}

	public static String getQueryParameter(Uri uri, String key) {
		return uri.getQueryParameter(key);
	}
}
