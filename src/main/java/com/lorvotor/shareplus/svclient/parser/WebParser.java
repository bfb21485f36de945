package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WebParser extends XmlResponseParser<SiteLibrary> {

	/**
	 * With this constructor the web field stays null, and that null is what setParentFrom
	 * receives in prepareWeb.
	 */
	public WebParser(SiteSettings info) {
		this.siteInfo = info;
	}

	/**
	 * The site settings come from the given web, whose row id becomes the parsed one's parent.
	 */
	public WebParser(SiteLibrary web) {
		this.web = web;
		this.siteInfo = web.getSourceItem();
	}

	@Override
	public Object parseDocument(XmlPullParser xmlParser) throws ServiceException, XmlPullParserException {
		return parseWeb(xmlParser);
	}

	public SiteLibrary parseWeb(XmlPullParser xmlParser) throws ServiceException, XmlPullParserException {
		// The response must open with a Web element. Otherwise a response format error is thrown.
		if (!isStartTag(xmlParser, new String[]{"Web"})) {
			throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR,
					ResourceStrings.getString2(R.string.response_format_error, new Object[0]));
		}
		SiteLibrary web = new SiteLibrary();
		web.setProperties(getAttributes(xmlParser));
		prepareWeb(web);
		return web;
	}

	private void prepareWeb(SiteLibrary web) {
		web.setSourceItem(this.siteInfo);
		web.setParentFrom(this.web);
		web.loadFromProperties();

		// the Url attribute holds the web url (Id is the web's GUID)
		String url = (String) web.getProperties().get("Url");
		// Without a Url attribute the url falls back to the category.
		if (url != null) {
			web.setUrl(url);
		} else {
			web.setUrl(web.getCategory());
		}
	}

	private SiteSettings siteInfo;
	private SiteLibrary web;
}
