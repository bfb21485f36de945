/*
 * Builds the edit-form URL for a task item from its content type's FormsUrls addon, returning null
 * when the addon is absent. The edit URL is first made absolute. Then List, IsDlg, ID and mobile=0
 * query parameters are appended in that order through UriUtils.
 */
package com.lorvotor.shareplus.api.impl.nintex;

import android.net.Uri;

import com.lorvotor.shareplus.field.FormsUrls;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.PathUtils;
import com.lorvotor.utils.UriUtils;

import java.net.URISyntaxException;
import java.util.Locale;

public final class NintexTaskUrls
{
	public static String taskFormUrl(SharePointItem item)
	{
		FormsUrls urls = item.getContentType().findAddon();
		if (urls == null)
		{
			return null;
		}

		String url = urls.getEditUrl();

		url = appendSiteQueryIfNeeded(item, url);

		// The lowercased list name is URI-encoded before being added as the List parameter.
		url = UriUtils.appendQuery(url, "List=" + Uri.encode(item.getSite().getName().toLowerCase(Locale.getDefault())));
		url = UriUtils.appendQuery(url, "IsDlg=1");
		url = UriUtils.appendQuery(url, "ID=" + item.getItemId());

		// use desktop view, not mobile
		url = UriUtils.appendQuery(url, "mobile=0");

		return url;
	}

	private static String appendSiteQueryIfNeeded(SharePointItem item, String url)
	{
		// A URL containing the forms path keeps only its file name, placed under the site root and
		// the list's web URL. Any other URL is treated as relative to the site library URL.
		return NintexFormUrls.isFormsPath(url) ? appendTaskQuery(url, item) : joinSiteUrl(url, item);
	}

	private static String appendTaskQuery(String url, SharePointItem item)
	{
		String baseUrl;
		try
		{
			baseUrl = item.getSite().getSiteLibrary().toRootUri().toString();
		}
		catch (URISyntaxException e)
		{
			ExceptionLogger.logError("NintexTasksOnPremisesHelper", e);
			// A malformed root URI is logged and null goes back to taskFormUrl as the URL.
			return null;
		}
		String fileName = PathUtils.getFileName(url);
		return PathUtils.joinPath(baseUrl, PathUtils.joinPath(item.getSite().getWebUrl(), fileName));
	}

	private static String joinSiteUrl(String url, SharePointItem item)
	{
		return PathUtils.joinPath(item.getSite().getSiteLibrary().getUrl(), url);
	}
}
