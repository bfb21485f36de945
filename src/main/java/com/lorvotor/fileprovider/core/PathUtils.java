/*
 * Parses and builds source strings of the form providerId_seg/seg. Inside a segment, "~" is
 * written as "~~" and "/" as "~/", so separators can be told apart from escaped slashes.
 */
package com.lorvotor.fileprovider.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PathUtils {
  /**
   * A separator is a "/" at the start or after any character except "~", so end() - 1 is the slash.
   */
  private static final Pattern SEGMENT_PATTERN = Pattern.compile("(?<!~)/");
  private static final String[] EMPTY_STRINGS = new String[0];


  public static String getFirstSegment(String path) {
    // Same split as getProviderId: the text before the first "_", or the whole string if there is
    // none.
    return path.split("_")[0];
  }


  public static String getProviderId(String source) {
    return source.split("_")[0];
  }


  public static String[] splitPath(String source) {
    int underscore = source.indexOf("_");
    List<String> parts = new ArrayList<String>();
    // With no "_", indexOf gives -1 and the whole string is treated as the path.
    String p = source.substring(underscore + 1);
    Matcher matcher = SEGMENT_PATTERN.matcher(p);
    int start = 0;

    while (matcher.find()) {
      int end = matcher.end();
      // end - 1 is the separator, so it is left out of the segment. For example, "a~/b/c" splits
      // into "a/b" and "c".
      parts.add(unescapeSegment(p.substring(start, end - 1)));
      start = end;
    }

    // The last piece is always added, so a trailing slash yields an empty final segment: "x_a/"
    // gives "a" and "".
    parts.add(unescapeSegment(p.substring(start)));
    return parts.toArray(EMPTY_STRINGS);
  }


  public static String joinPath(String source, String item) {
    StringBuilder sb = new StringBuilder(source);

    if (source.length() > 0)
      sb.append("/");

    return sb.append(escapeSegment(item)).toString();
  }


  /**
   * Cuts item's length off the end, plus one more if source ends with "/". For example, ("p_a/b/",
   * "b") gives 6 - 1 - 1 = 4, which is "p_a/".
   */
  public static String parentPath(String source, String item) {
    int length = source.length() - item.length();

    if (source.charAt(source.length() - 1) == '/')
      length--;

    return source.substring(0, length);
  }


  private static String escapeSegment(String segment) {
    // Tildes are doubled first so that the tilde added before each slash is not doubled again.
    return segment.replace("~", "~~").replace("/", "~/");
  }


  private static String unescapeSegment(String escaped) {
    return escaped.replace("~~", "~").replace("~/", "/");
  }
}
