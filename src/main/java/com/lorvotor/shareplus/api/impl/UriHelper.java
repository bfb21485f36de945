package com.lorvotor.shareplus.api.impl;

import android.net.Uri;

import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public final class UriHelper {

	/**
	 * Reads path segment 0 as the scheme, segment 1 as the authority and the rest as the path,
	 * dropping the query. A URI with fewer than two segments throws IndexOutOfBoundsException from
	 * List.get.
	 */
	public static Uri normalizeUri(Uri uri) {
		Uri.Builder builder = Uri.EMPTY.buildUpon();
		List<String> pathSegments = uri.getPathSegments();
		builder.scheme(pathSegments.get(0));
		builder.encodedAuthority(pathSegments.get(1));
		for (int i = 2; i < pathSegments.size(); i++) {
			builder.appendPath(pathSegments.get(i));
		}
		return builder.build();
	}

    public static URI toJavaUri(Uri urisp) throws URISyntaxException {
        Uri uri = normalizeUri(urisp);
        return new URI(uri.toString());
    }

    /**
     * Requires AppContextHolder to hold a context whenever a build method runs.
     */
    private static String getAuthority() {
		return AppContextHolder.getInstance().getContext().getPackageName() + ".provider";
	}

	public static Uri buildUri(final CacheStore cacheStore, SharePointItem item) throws URISyntaxException {
        URI uri = item.getUri();
        return cacheStore.appendCacheParams(buildContentUriBuilder(uri),item).build();
	}

    public static Uri buildUriWithId(final CacheStore cacheStore, final URI parentUri,  final SpList list, final String itemId) throws URISyntaxException {
        return cacheStore.appendItemParams(buildContentUriBuilder(parentUri), list, itemId).build();
    }

    /**
     * Builds the path from the site library's root URI extended with folder/fileName, and puts
     * that relative path into the query as pendingUpdatePath instead of an item id.
     */
    public static Uri buildContentUri(CacheStore cacheStore, SpList list, String folder, String fileName) throws URISyntaxException {

        String authority = getAuthority();
        String pendingUpdatePath = PathUtils.joinPath(folder, fileName);
        URI siteLibrary = list.getSiteLibrary().toRootUri();
        URI jUri = UriUtils.appendPath(siteLibrary, pendingUpdatePath);
        String path = PathUtils.joinPaths(jUri.getScheme(), jUri.getRawAuthority(), jUri.getPath());

        Uri.Builder builder = Uri.EMPTY.buildUpon().scheme("content").authority(authority).path(path);
        return cacheStore.appendPendingUpdateParams(builder, list, pendingUpdatePath).build();
    }

    private static Uri.Builder buildContentUriBuilder(URI spUri) {
        String authority = getAuthority();

        // Uses the raw authority so that percent-escapes survive, matching normalizeUri's
        // encodedAuthority.
        String path = PathUtils.joinPaths(spUri.getScheme(), spUri.getRawAuthority(), spUri.getPath());

        Uri.Builder builder = Uri.EMPTY.buildUpon().scheme("content").authority(authority).path(path);
        return builder;
    }

}
