/*
 * Shared constants: the display name of the platform default charset, read once when the class
 * loads, and an unmodifiable list of web page extensions.
 */
package com.lorvotor.utils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constants {
	public static final String DEFAULT_CHARSET = Charset.defaultCharset().displayName();
	public static final List<String> WEB_EXTENSIONS = Collections.unmodifiableList(Arrays.asList("aspx",
			"asp", "html", "htm"));
}
