/*
 * Keeps downloaded list item files in a directory tree under a cache root, laid out as site
 * directory, list name, item id and version folder, with a JSON metadata file next to each stored
 * file. Content URIs carry the site URL, list name and item id as the webId, listName and itemId
 * query parameters. The append methods write these parameters, and getCachePath, resolveCachePath
 * and the delete methods read them back to rebuild the same directories. storeCachedFile first
 * removes the item's earlier cache, then moves an uploaded file into the folder for the version
 * parsed from its resource tag and writes its metadata. Each path built from URI query parameters
 * is checked against the canonical cache root before use.
 */
package com.lorvotor.shareplus.api.impl;

import android.net.Uri;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import com.lorvotor.utils.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheManager implements CacheStore {

    /**
     * Gives the metadata file path for a cached file by appending ".metadata", so
     * ".../3/report.docx" becomes ".../3/report.docx.metadata"; writeMetadata writes to this path.
     */
    @Override
    public String metadataPathFor(String docPath) {
        return docPath.concat(".metadata");
	}

    /**
     * Cache root as given to the constructor; ensureCacheDir turns it into an absolute path and
     * may create it.
     */
    private String cacheRoot;

    public CacheManager(String cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    /**
     * Builds the path a stored file gets: site directory, list name, itemId, then the version
     * number (or "no-version" when version is -1), then the decoded URI path. Throws
     * IllegalArgumentException when the joined path resolves outside the cache root.
     */
    public String getCachePath(Uri uri, int version) {
        String decodedPath = UriUtils.getDecodedPath(uri);
        String cachePath = buildCachePath(uri.getQueryParameter("webId"), uri.getQueryParameter("listName"), uri.getQueryParameter("itemId"), version);
        String fullPath = PathUtils.joinPath(cachePath, decodedPath);
        if (!isInsideCacheRoot(fullPath)) {
            throw new IllegalArgumentException("Path outside of cache root");
        }
        return fullPath;
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved before the check. The
     * root gets a trailing separator so that a sibling such as /cache-old does not pass as inside
     * /cache, and the root itself does not count as inside. Null input or an IOException yields
     * false, and passing false to ensureCacheDir means the check never creates the directory.
     */
    private boolean isInsideCacheRoot(String path) {
        if (path == null) {
            return false;
        }
        try {
            String root = new File(ensureCacheDir(false)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Version -1 maps to the "no-version" folder and any other value to its decimal string, so 7
     * gives <site>/<list>/<itemId>/7. findLatestVersion reads these same folder names back.
     */
    private String buildCachePath(String webIdentifier, String listIdentifier, String itemId, final int versionCode) {
        String decoded = (versionCode != -1)? String.valueOf(versionCode) : "no-version";

        return PathUtils.joinPaths(getListItemPath(webIdentifier, listIdentifier), itemId, decoded);
    }

    /**
     * Returns the absolute cache root path. With createIfMissing true it creates the directory and
     * its parents and throws a bare RuntimeException if mkdirs fails; the path builders pass true.
     */
    private String ensureCacheDir(boolean createIfMissing) {
        File cacheRootDir = new File(cacheRoot);
        if (createIfMissing && !cacheRootDir.exists()) {
            if (!cacheRootDir.mkdirs()) {
                throw new RuntimeException();
            }
        }
        return cacheRootDir.getAbsolutePath();
    }

    @Override
    public boolean deleteItemCache(SiteLibrary site) {
        // Removes the whole site directory, including every list and item cached under that site
        // URL.
        return FileUtils.deleteRecursively(new File(getItemDirPath(site)));
    }

    @Override
    public boolean deleteListCache(SpList list) {
        // Deletes the list's directory under its site directory, which holds all item folders of
        // that list.
        String listFilePath = getItemFilePath(list.getSiteLibrary(), list.getName());
        return FileUtils.deleteRecursively(new File(listFilePath));
    }

	private String getItemFilePath(SiteLibrary site, String listName) {
		String dirPath = getItemDirPath(site);

        return PathUtils.joinPath(dirPath, listName);
    }

	private String getListItemPath(String siteUrl, String listName) {
		String dirPath = getDirPath(siteUrl);

		return PathUtils.joinPath(dirPath, listName);
	}

    private String getItemDirPath(SiteLibrary site) {

        return getDirPath(site.getUrl());
    }

    private String getDirPath(String url) {
        String cacheRootDir = ensureCacheDir(true);

        // URLs containing a slash are encoded so they map to a single directory name
        if (url != null) {
            int idx = url.indexOf('/');
            if (idx > 0) {
                url = Uri.encode(url);
            }
        }
        return PathUtils.joinPath(cacheRootDir, url);
    }


    @Override
	public Uri.Builder appendCacheParams(Uri.Builder builder, SharePointItem item) {
		// The item's URL fills the itemId parameter, so the item's cache folder is named after
		// that URL.
		return appendItemParams(builder, item.getSite(), item.getUrl());
	}

	@Override
	public Uri.Builder appendItemParams(Uri.Builder builder, SpList list, final String itemId) {
		builder.appendQueryParameter("webId", list.getSiteLibrary().getUrl())
			.appendQueryParameter("listName", list.getName())
			.appendQueryParameter("itemId", itemId);

		return builder;
	}

    @Override
    public Uri.Builder appendPendingUpdateParams(Uri.Builder builder, SpList list, final String pendingUpdatePath) {
        builder.appendQueryParameter("webId", list.getSiteLibrary().getUrl())
                .appendQueryParameter("listName", list.getName())
                .appendQueryParameter("pendingUpdatePath", pendingUpdatePath);

        return builder;
    }

	/**
	 * Finds the newest cached copy for a URI from the item folder (webId, listName, itemId), the
	 * version folder chosen by findLatestVersion, and the last segment of the URI path as the file
	 * name. Both the item folder and the final path must lie inside the cache root, or
	 * FileNotFoundException is thrown. The file itself is not checked for existence.
	 */
	@Override
	public String resolveCachePath(Uri uri) throws FileNotFoundException {
		String item = getListItemPath(uri.getQueryParameter("webId"), uri.getQueryParameter("listName"));
        String path = PathUtils.joinPath(item, uri.getQueryParameter("itemId"));
		if (!isInsideCacheRoot(path)) {
			throw new FileNotFoundException();
		}
		String version = findLatestVersion(path);

		String contentFileName = PathUtils.getFileName(uri.getPath());
		String resolved = PathUtils.joinPaths(path, version, contentFileName);
		if (!isInsideCacheRoot(resolved)) {
			throw new FileNotFoundException();
		}
		return resolved;
	}

    public static String getDecodedPath(Uri uri) {
        return PathUtils.getFileName(uri.getPath());
    }
    /**
     * Used by the database migration to recover item ids and list names from stored content URIs.
     */
    public static String getItemIdOf(Uri uri) {
        return uri.getQueryParameter("itemId");
    }
    public static String getListNameOf(Uri uri) {
        return uri.getQueryParameter("listName");
    }

	/**
	 * Picks the version folder inside an item folder. A "no-version" folder wins at once;
	 * otherwise the largest numeric name is kept, and non-numeric names are logged and skipped, so
	 * folders 3, 12 and tmp give "12". A negative name never counts because it must exceed the
	 * start value -1.
	 */
	private String findLatestVersion(String path) throws FileNotFoundException {
        int latestVersion = -1;
        String result = null;
		File versionsRoot = new File(path);

		File[] files = versionsRoot.listFiles();
		// listFiles returns null when the item folder is missing or is not a directory.
		if (files == null) {
			throw new FileNotFoundException();
		}

		for (File versionFolder : files) {
			String versionStr = versionFolder.getName();
            if ("no-version".equals(versionStr)) {
                latestVersion = -1;
                result = versionStr;
                break;
            }
            try {
                int version = Integer.parseInt(versionStr);
                if (version > latestVersion) {
                    latestVersion = version;
                    result = versionStr;
                }
            } catch (NumberFormatException e) {
                Log.e("CacheManager", "error: not a version dir "+ versionStr, e);
            }

		}


		// Reached with -1 either through the "no-version" break or when no numeric folder was
		// found; only the second case throws.
		if (latestVersion == -1) {
			if ("no-version".equals(result)) {
				return result;
			}
			throw new FileNotFoundException();
		}
		return String.valueOf(latestVersion);
	}

	/**
	 * Deletes the cache folder of the URI's item. Returns true when the folder is gone afterwards
	 * or never existed, and false when the path falls outside the cache root or the deletion
	 * fails.
	 */
	public boolean isCached(Uri uri) {
        return deleteCachedItemPath(uri.getQueryParameter("webId"), uri.getQueryParameter("listName"), uri.getQueryParameter("itemId"));
	}

	@Override
	public boolean deleteCachedItem(SpList list, String itemId) {
        return deleteCachedItemPath(list.getSiteLibrary().getUrl(), list.getName(), itemId);
	}

	private boolean deleteCachedItemPath(String webId, String listName, String itemId) {
		String listItemPath =  PathUtils.joinPath(getListItemPath(webId, listName), itemId);
		if (!isInsideCacheRoot(listItemPath)) {
			return false;
		}
        // A missing folder counts as success, so repeated calls keep returning true.
        return !FileUtils.fileExists(listItemPath)
				|| FileUtils.deleteRecursively(new File(listItemPath));
	}

	@Override
    public String storeCachedFile(Uri uri, String uploadedPath, UploadResult result) throws DataAdapterException {
		if (!isCached(uri)) {
            Log.i("CacheManager", "Unable do delete files cache for item");
        }

        int requestedVersion = -1;
        String responseTag = result.getResourceTag();

        if (responseTag != null) {
            requestedVersion = parseVersion(responseTag);
        }

        String cachePath = getCachePath(uri, requestedVersion);

        File targetFile = new File(cachePath);
        try {
            FileUtils.createParentDirectories(targetFile);
        } catch (IOException e) {
            throw new DataAdapterException(ResourceStrings.getString2(R.string.generic_application_error), e);
        }

        boolean copy = new File(uploadedPath).renameTo(targetFile);
        if (!copy) {
            throw new DataAdapterException(ResourceStrings.getString2(R.string.generic_application_error));
        }

        // Metadata failures are only logged, so the returned path may lack its .metadata file.
        writeMetadata(result, cachePath);
        return cachePath;
    }

	private int parseVersion(String result) throws DataAdapterException {
		String[] split = StringUtils.split(result, '@');
		if (split.length < 2) {
			throw new DataAdapterException(ResourceStrings.getString2(R.string.generic_application_error));
		}
		int requestedVersion;
		try {
			requestedVersion = Integer.parseInt(split[1]);
		} catch (NumberFormatException e) {
			throw new DataAdapterException(ResourceStrings.getString2(R.string.generic_application_error));
		}
		return requestedVersion;
	}

	/**
	 * Writes a JSON object with ResourceTag and ETag in the platform default charset.
	 * JSONObject.put with a null value removes the key, so a null ETag is simply absent. Every
	 * error is logged and swallowed.
	 */
	private void writeMetadata(UploadResult result,	String filePath) {
	    String filePathMetadata = metadataPathFor(filePath);
        File metaFile = new File(filePathMetadata);
        JSONObject json = new JSONObject();
        try {
            json.put("ResourceTag", result.getResourceTag());
            json.put("ETag", result.getETag());
        } catch (JSONException e) {
            Log.e("CacheManager", e.getMessage(), e);
            return;
        }

        try {
            FileUtils.createParentDirectories(metaFile);
            org.apache.commons.io.FileUtils.writeStringToFile(metaFile, json.toString(), Charset.defaultCharset());
        } catch (IOException e) {
            Log.e("CacheManager", e.getMessage(), e);
        }
    }
}
