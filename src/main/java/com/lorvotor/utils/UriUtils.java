/*
 * URI helpers centered on SharePoint site addresses: building URIs from a site and a path, pulling
 * out segments, extensions and schemes, testing whether one URI lies under another, reading query
 * parameters and deriving a site URL from a page or service URL. getSiteUrl runs
 * removeDefaultPort, lowercasing, stripScheme and decodeUrl before cutting at a SHAREPOINT_PATHS
 * folder, a forms folder or an .aspx page. isUnderBase passes both sides through withExplicitPort
 * and defaultPort so that port and trailing slash are in the same form before a prefix comparison.
 * The class holds no state.
 */
package com.lorvotor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SpList;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * UriUtils is a utility class that contains methods for manipulating and verifying Uniform Resource
 * Identifiers (URIs).
 */
public final class UriUtils {

    // SharePoint system folders; the site URL is everything before them
    private static final String[] SHAREPOINT_PATHS = { "/_layouts/", "/_vti_bin/" };

    /**
     * The rootFolder is joined onto the method path, and the result replaces the whole path of the
     * list's site library URI.
     */
    public static URI resolveSharePointUri(SpList spList, String method, String rootFolder) throws URISyntaxException {
        method = PathUtils.joinPaths(method, new String[]{rootFolder});

        URI siteUri = spList.getSiteLibrary().toUri();
        URI sharePointUri = withPath(siteUri, method);
        return sharePointUri;
    }

    public static URI withPath(URI uri, String path) throws URISyntaxException {
        // The multi-argument URI constructor rejects a relative path when a host is present, so a
        // leading slash is added; scheme, user info, host and port are kept, while query and
        // fragment are dropped.
        if (path != null && path.indexOf("/") != 0) {
            path = "/" + path;
        }

        URI newUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null);
        return newUri;
    }

    public static URI appendPath(URI uri, String pathToAppend) throws URISyntaxException {
        String currentPath = uri.getPath();
        // A URI without a path is treated as having an empty one, so the appended part becomes the
        // whole path.
        if (currentPath == null) {
            currentPath = "";
        }

        String newPath = PathUtils.joinPath(currentPath, pathToAppend);
        return UriUtils.withPath(uri, newPath);
    }

    public static URI parseUri(String uriString) throws URISyntaxException {
        // The Android parser accepts loose input, and the multi-argument constructor re-quotes
        // illegal characters, so a string containing spaces parses where new URI(String) would
        // throw.
        Uri uri = Uri.parse(uriString);
        return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(),
                uri.getQuery(),
                uri.getFragment());
    }

    public static String stripScheme(String uri) {
        // Get all substrings delimited with "://", there should be only a single valid scheme string
        String uriNoPort = uri.toString();
        String[] split = uriNoPort.split("://");
        if (split.length == 2) {
            uriNoPort = split[1];
        }
        return uriNoPort;
    }

    /**
     * True when a scheme-less address such as "host/sites/a" has a path after the host.
     */
    public static boolean hasPath(String uri) {
        int slash = uri.indexOf('/');
        // "host" and "host/" give false, "host/a" gives true.
        return slash >= 0 && slash < uri.length() - 1;
    }

    public static String getLastPathSegment(String original) {
        String lastSegment = null;
        try {
            String path = new URI(original).getPath();
            final String segmentDelimiter = "/";
            // A trailing slash yields no empty last segment, because split drops trailing empties:
            // "/a/b/" gives "b". A parse error gives null.
            String[] segments = path.split(segmentDelimiter);

            if (segments.length > 0) {
                lastSegment = segments[segments.length - 1];
            }

        } catch (URISyntaxException e) {
            Log.e("URIUtils", e.getMessage(), e);
        }

        return lastSegment;
    }

    public static String getFileExtension(String uri) {
        String fileName = UriUtils.getLastPathSegment(uri);
        String extension = null;
        if (!TextUtils.isEmpty(fileName)) {
            // "report.final.docx" gives "docx", "notes" gives null and ".bashrc" gives "bashrc".
            String[] split = fileName.split("\\.");

            if (split.length > 1) {
                extension = split[split.length - 1];
            }
        }
        return extension;
    }

    public static boolean hasScheme(String uri) {
        return !TextUtils.isEmpty(Uri.parse(uri).getScheme());
    }

    public static String getScheme(String uri) {
        return Uri.parse(uri).getScheme();
    }

    public static boolean isUnderBase(URI uri, URI baseUri) {
        // Make the ports explicit so that default and explicit ports compare equal
        uri = withExplicitPort(uri);
        baseUri = withExplicitPort(baseUri);
        return uri.toString().toLowerCase(Locale.getDefault()).indexOf(
                baseUri.toString().toLowerCase(Locale.getDefault())) == 0;
    }

    private static URI withExplicitPort(URI uri) {
        int currPort = uri.getPort();
        String scheme = uri.getScheme();
        if (currPort == -1 && scheme != null) {
            currPort = defaultPort(scheme);
        }
        String path = uri.getPath();
        // Path can be null in some cases, default it to "/" to prevent that
        if (path == null) {
            path = "/";
        } else if (!path.endsWith("/")) {
            path += "/";
        }
        try {
            // The rebuilt URI also drops user info, query and fragment, so these never take part
            // in the comparison.
            uri = new URI(scheme, null, uri.getHost(), currPort, path, null, null);
        } catch (URISyntaxException e) {
            // Keep the original URI if it cannot be rebuilt
            Log.e("URIUtils", "unexpected exception making port explicit " + uri);
        }
        return uri;
    }

    private static int defaultPort(String scheme) {
        if (scheme.equalsIgnoreCase("http")) {
            return 80;
        } else if (scheme.equalsIgnoreCase("https")) {
            return 443;
        }
        // Schemes other than http and https keep port -1, which the URI constructor treats as no
        // port.
        return -1;
    }

    public static String getDecodedPath(Uri uri) {
        return PathUtils.getFileName(uri.getPath());
    }

    public static void openInBrowser(String uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            context.startActivity(intent);
        }
        catch (Exception e) {
            String title = context.getResources().getString(R.string.intent_open_title);
            Intent chooser = Intent.createChooser(intent, title);
            context.startActivity(chooser);
        }
    }

    public static Map<String, String> parseQueryParams(URI uri) {
        List<NameValuePair> pairs = URLEncodedUtils.parse(uri, Constants.DEFAULT_CHARSET);

        Map<String, String> params = new HashMap<String, String>();
        for (NameValuePair pair : pairs) {
            // Names are lowercased, and a later duplicate overwrites an earlier one: "?ID=1&id=2"
            // gives {id=2}.
            String name = pair.getName().toLowerCase(Locale.getDefault());
            params.put(name, pair.getValue());
        }

        return params;
    }

    private static String removeDefaultPort(String headerHost) {
        if (headerHost.startsWith("https://")) {
            headerHost = headerHost.replace(":443", "");
        } else if (headerHost.startsWith("http://")) {
            headerHost = headerHost.replace(":80", "");
        }
        return headerHost;
    }

    private static String decodeUrl(String value) {
        // A literal "+" is escaped first so URLDecoder keeps it as a plus instead of turning it
        // into a space.
        value = value.replace("+", "%2B");
        try {
            value = URLDecoder.decode(value, Constants.DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Log.e("URIUtils", e.getMessage(), e);
        }
        return value;
    }

    // Site URL is either everything before _layouts or _vti_bin,
    // or the path without a trailing forms folder or .aspx page
    public static String getSiteUrl(String url, boolean stripScheme) {
        String site = removeDefaultPort(url);

        site = site.toLowerCase(Locale.getDefault());
        site = UriUtils.stripScheme(site);
        site = decodeUrl(site);

        for (String path : SHAREPOINT_PATHS) {
            int stopPos = site.indexOf(path);
            if (stopPos > -1) {
                site = site.substring(0, stopPos);
                return trimTrailingSlash(site);
            }
        }

        int stopPos = site.lastIndexOf("/");
        boolean startsWithForms = false;

        if (stopPos > -1) {
            startsWithForms = isAspxPage(site.substring(stopPos, site.length()));
        }

        if (startsWithForms) {
            int lastForms = site.lastIndexOf("/forms/");
            int lastLists = site.lastIndexOf("/lists");
            // A forms folder directly under "/lists" is excluded: for
            // "host/sites/a/lists/forms/x.aspx" lastLists equals lastForms minus 6, so isForms is
            // false. For "host/sites/a/shared documents/forms/allitems.aspx" the site becomes
            // "host/sites/a/shared documents".
            boolean isForms = (lastForms > -1) && (lastLists < lastForms) && (lastLists != (lastForms - "/lists".length()));

            if (isForms) {
                site = site.substring(0, lastForms);
            } else if (stripScheme) {
                site = site.substring(0, stopPos);
            }
        }

        return trimTrailingSlash(site);
    }

    public static boolean isFormsPath(String path) {
        return path.contains("/forms/");
    }

    public static boolean isAspxPage(String relativePath) {
        return relativePath.endsWith(".aspx") ||
                relativePath.contains(".aspx?");
    }

    public static String trimTrailingSlash(String url) {
        // Only one trailing slash is removed.
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String urlDecode(String value) {
        String decoded = "";
        try {
            // Unlike decodeUrl, a "+" here decodes to a space; if decoding fails, the input is
            // returned unchanged.
            decoded = URLDecoder.decode(value, Constants.DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Log.e("URIUtils", "Unable to decode uri.", e);
            decoded = value.toString();
        }
        return decoded;
    }

    public static String appendQuery(String url, String query) {
        // "a?x=1" plus "y=2" gives "a?x=1&y=2", and "a" plus "y=2" gives "a?y=2"; the query is
        // appended as given.
        if (url.contains("?")) {
            url += "&";
        } else {
            url += "?";
        }
        url += query;
        return url;
    }

    //Protocol, Authority (host port)
    public static String getHostRoot(String url) {
        String urlNoParams = url.toString();
        String delim = "://";

        String[] schemeDelimToken = urlNoParams.split(delim);
        String scheme = "";
        String uriWithoutScheme = url;

        if (schemeDelimToken.length == 2) {
            scheme = schemeDelimToken[0] + delim;
            uriWithoutScheme = schemeDelimToken[1];
        }

        String[] urlTokens = uriWithoutScheme.split("/");
        if (urlTokens.length >= 2) {
            url = scheme + urlTokens[0];
        }
        return url;
    }

}
