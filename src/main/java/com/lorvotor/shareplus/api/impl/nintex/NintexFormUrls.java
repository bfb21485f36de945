/*
 * Builds the URLs the form handlers open, in one of two styles. The first style reads the content
 * type's FormsUrls addon, keeps only what follows the launch page name, attaches that to a fixed
 * forms page, decodes escaped ampersands and appends list, item and dialog parameters. The second
 * style joins NewForm, EditForm or DispForm pages onto the list's parent URI with an item or
 * content type ID. The predicates decide which style a content type supports by looking for launch
 * page names or the forms path in its addon URLs.
 */
package com.lorvotor.shareplus.api.impl.nintex;

import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.FormsUrls;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.PathUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class NintexFormUrls
{
	private static final CharSequence FORMS_PATH = "/NintexForms";

	/**
	 * True when the new-item URL contains NFLaunch.aspx or the mobile new-item URL contains
	 * NFLaunchMobile.aspx; a content type without the addon gives false.
	 */
	public static boolean hasLaunchUrl(ContentType type)
	{
		FormsUrls urls = type.findAddon();
		return urls != null && (isLaunchUrl(urls.getNewUrl()) || isMobileLaunchUrl(urls.getMobileNewUrl()));
	}
	
	public static boolean usesFormsPath(ContentType type)
	{
		FormsUrls urls = type.findAddon();
		return urls != null && isFormsPath(urls.getNewUrl());	
	}
	
	public static boolean isNintexForm(ContentType type)
	{
		return hasLaunchUrl(type) || usesFormsPath(type);
	}
	
	private static boolean isLaunchUrl(String str)
	{
		return !StringUtils.isEmpty((CharSequence) str) && str.contains("NFLaunch.aspx");
	}
	
	private static boolean isMobileLaunchUrl(String str)
	{
		return !StringUtils.isEmpty((CharSequence) str) && str.contains("NFLaunchMobile.aspx");
	}
	
	/**
	 * The match ignores case, so "/nintexforms" also counts, and a null string gives false.
	 */
	public static boolean isFormsPath(String str)
	{
		return StringUtils.containsIgnoreCase(str, FORMS_PATH);
	}
	
	public static String previewUrl(SharePointItem previewItem)
	{
		FormsUrls urls = previewItem.getContentType().findAddon();
		if (urls == null)
		{
			return null;
		}

		// The order matters: keep the tail after the launch page, unescape ampersands, then add
		// the List, IsDlg, ID and ContentTypeId parameters.
		return appendItemQuery(decodeAmpersands(toOnlineFormsUrl(urls.getDisplayUrl())), previewItem);
	}
	
	public static String openUrl(SharePointItem openItem)
	{
		FormsUrls urls = openItem.getContentType().findAddon();
		if (urls == null)
		{
			return null;
		}

		return appendItemQuery(decodeAmpersands(toOnlineFormsUrl(urls.getEditUrl())), openItem);
	}
	
	public static String newFormUrl(ContentType type, String spListId, String part)
	{
		FormsUrls urls = type.findAddon();
		if (urls == null)
		{
			return null;
		}

		// The same steps as previewUrl, except the appended parameters carry the trimmed list ID
		// and the root folder instead of an item.
		return appendRootFolderQuery(decodeAmpersands(toOnlineFormsUrl(urls.getNewUrl())), spListId, part);
	}
	
	public static String displayUrl(SharePointItem previewItem)
	{
		return formUrl(previewItem, false);
	}
	
	public static String editUrl(SharePointItem openItem)
	{
		return formUrl(openItem, true);
	}
	
	/**
	 * Returns null when the list template has no parent URI. A malformed URI is logged and also
	 * gives null.
	 */
	public static String newItemUrl(ContentType type)
	{
		String url = null;
		
		SpList list = type.getListTemplate();
		
		try
		{
			URI uri = list.getParentUri();
			if (uri == null)
			{
				return null;
			}
			
			// For a content type ID such as 0x0108, the fragment starts
			// "NewForm.aspx?ContentTypeId=0x0108&isDlg=1" before the source parameter is added.
			String fragment = "NewForm.aspx?ContentTypeId=" + type.getId() + "&isDlg=1";

			fragment += "&source=com.lorvotor.shareplus.onPremisesNintexFormToken";

			url = PathUtils.joinPath(uri.toString(), fragment);	
		}
		catch (URISyntaxException e)
		{
			ExceptionLogger.logError("NintexForms", e);
		}
		
		return url;
	}
	
	private static String formUrl(SharePointItem item, boolean isEditForm)
	{
		String url = null;
		
		try
		{
			URI uri = item.getSite().getParentUri();
			if (uri == null)
			{
				return null;
			}
			
			// For item 7, edit mode yields "EditForm.aspx?ID=7&isDlg=1" and display mode yields
			// "DispForm.aspx?ID=7&isDlg=1" before the source parameter is added.
			String fragment = isEditForm ? "Edit" : "Disp";
			fragment += "Form.aspx?ID=" + item.getItemId() + "&isDlg=1";

			fragment += "&source=com.lorvotor.shareplus.onPremisesNintexFormToken";

			url = PathUtils.joinPath(uri.toString(), fragment);	
		}
		catch (URISyntaxException e)
		{
			ExceptionLogger.logError("NintexForms", e);
		}
		
		return url;
	}

	/**
	 * For an input ending in "NFLaunch.aspx?a=1", the result is the fixed forms page followed by
	 * "?a=1". An empty input, or one without either launch page name, yields the bare forms page.
	 */
	private static String toOnlineFormsUrl(String spFormUrl)
	{
		String tail = "";
		if (!StringUtils.isEmpty((CharSequence) spFormUrl))
		{
			String[] launchFiles = new String[] { "NFLaunchMobile.aspx", "NFLaunch.aspx" };
			for (String launchFile : launchFiles)
			{
				int index = spFormUrl.indexOf(launchFile);
				if (index != -1)
				{
					tail = spFormUrl.substring(index + launchFile.length());
					break;
				}
			}
		}
		return "https://formso365.nintex.com/Pages/FormsPart.aspx" + tail;
	}

	private static String appendItemQuery(String url, SharePointItem item)
	{
		return url + itemQuery(item);
	}

	private static String itemQuery(SharePointItem item)
	{
		// The list name is lowercased with the default locale and has its outer characters
		// trimmed.
		return "&List=" + listName(item) +
				"&IsDlg=1" +
				"&ID=" + item.getItemId() +
				"&ContentTypeId=" + item.getContentTypeId();
	}

	private static String appendRootFolderQuery(String url, String spListId, String part)
	{
		return url + "&List=" + trimBrackets(spListId) +
				"&RootFolder=" + part +
				"&IsDlg=1";
	}

	/**
	 * The regex turns "&" followed by any number of "amp;" into a single "&". For example,
	 * "&amp;amp;ID" becomes "&ID".
	 */
	private static String decodeAmpersands(String url)
	{
		return org.apache.commons.lang3.StringEscapeUtils.unescapeXml(url).replaceAll("&(amp;)*", "&");
	}

	private static String listName(SharePointItem item)
	{
		return trimBrackets(item.getSite().getName().toLowerCase(Locale.getDefault()));
	}

	/**
	 * Strings shorter than two characters come back unchanged; otherwise the first and last
	 * characters are dropped, so "{x}" becomes "x".
	 */
	private static String trimBrackets(String str)
	{
		return str.length() >= 2 ? str.substring(1, str.length() - 1) : str;
	}
}
