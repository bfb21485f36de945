/*
 * Static, stateless string helpers: turning a separated field value into a display name,
 * case-insensitive prefix and suffix tests, cutting file extensions, normalizing user-typed URLs
 * and joining strings. The methods do not call each other, except that splitSecondPart delegates
 * to splitPart.
 */
package com.lorvotor.utils;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

/**
 * Contains simple utility methods related to Strings
 */
public final class StringUtils {

    /**
     * Null or empty input gives "", as does a value with fewer than two separated parts; e.g. a
     * second part "CORP\jdoe,#x" is cut at ",#" to "CORP\jdoe", then reduced to "jdoe".
     */
    public static String extractName(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        // The value may contain several separated parts, keep only the second one
        String[] split = FieldValues.splitSeparated(value);
        String extractedName = "";
        if (split.length > 1) {
            extractedName = split[1];
        }

        // Splitting "" still yields one element, so index 0 is always present here.
        split = extractedName.split(",#");
        if (split.length > 0) {
            extractedName = split[0].replace(",,", ",");
        }

        // The name may contain a DOMAIN/USER formatted value in the form
        // <domain>\<user>, extract only the user part
        split = extractedName.split("\\\\");
        if (split.length > 1) {
            extractedName = split[1].trim();
        } else {
            extractedName = extractedName.trim();
        }

        return extractedName;
    }

    /**
     * The separator is used as a regex by String.split, and trailing empty parts are dropped, so
     * "a;#" has only one part and asking for part 1 gives "".
     */
    private static String splitPart(String value, String detailsSeparator, int part) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (TextUtils.isEmpty(detailsSeparator) || part < 0) {
            return value;
        }

        String[] parts = value.split(detailsSeparator);
        return part < parts.length ? parts[part] : "";
    }

    public static String splitSecondPart(String value) {
        return splitPart(value, ";#", 1);
    }

    public static boolean startsWithIgnoreCase(String value, String prefix) {
        if (value == null || prefix == null) {
            return false;
        }

        // Both strings are lowered with the default locale, so matching follows that locale's case
        // rules.
        String lowerValue = value.toLowerCase(Locale.getDefault());
        String lowerPrefix = prefix.toLowerCase(Locale.getDefault());

        return lowerValue.startsWith(lowerPrefix);
    }

    public static boolean endsWithIgnoreCase(String value, String suffix) {
        if (value == null || suffix == null) {
            return false;
        }

        String lowerValue = value.toLowerCase(Locale.getDefault());
        String lowerSuffix = suffix.toLowerCase(Locale.getDefault());

        return lowerValue.endsWith(lowerSuffix);
    }

    /**
     * Cuts at the last dot only, so "archive.tar.gz" becomes "archive.tar" and ".profile" becomes
     * ""; null, empty or dot-free names come back unchanged.
     */
    public static String stripExtension(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            int pathSeparator = filename.contains(".") ? filename.lastIndexOf('.') : -1;
            if (pathSeparator >= 0) {
                filename = filename.substring(0, pathSeparator);
            }
        }
        return filename;
    }

    public static String normalizeUrl(String url, boolean secure) throws MalformedURLException,
            URISyntaxException {

        url = url.trim();
        if (!org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(url, "http://") && !org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(url, "https://")) {
            url = secure ? "https://" + url : "http://" + url;
        }

        URL inputURL = new URL(url);
        URI uri = new URI(inputURL.getProtocol(), inputURL.getUserInfo(), inputURL.getHost(),
                inputURL.getPort(), inputURL.getPath(), inputURL.getQuery(), inputURL.getRef());
        return uri.toString();
    }

    /**
     * The separator goes only between items: ["a","b"] with "," gives "a,b", and an empty iterator
     * gives "".
     */
    public static String join(Iterator<String> iterator, String separator) {
        StringBuilder buffer = new StringBuilder();
        while (iterator.hasNext()) {
            buffer.append(iterator.next());
            if (iterator.hasNext()) {
                buffer.append(separator);
            }
        }
        return buffer.toString();
    }

}
