package com.lorvotor.shareplus.field;

/**
 * The form pages of a content type (the FormUrls element of its XmlDocuments); each URL is null
 * when the server gave none.
 */
public class FormsUrls extends ContentTypeAddon {

	private final String displayUrl;
	private final String editUrl;
	private final String newUrl;
	private final String mobileDisplayUrl;
	private final String mobileEditUrl;
	private final String mobileNewUrl;

	public FormsUrls(String displayUrl, String editUrl, String newUrl, String mobileDisplayUrl, String mobileEditUrl, String mobileNewUrl) {
		this.displayUrl = displayUrl;
		this.editUrl = editUrl;
		this.newUrl = newUrl;
		this.mobileDisplayUrl = mobileDisplayUrl;
		this.mobileEditUrl = mobileEditUrl;
		this.mobileNewUrl = mobileNewUrl;
	}

	public String getDisplayUrl() {
		return displayUrl;
	}

	public String getEditUrl() {
		return editUrl;
	}

	public String getNewUrl() {
		return newUrl;
	}

	public String getMobileDisplayUrl() {
		return mobileDisplayUrl;
	}

	public String getMobileEditUrl() {
		return mobileEditUrl;
	}

	public String getMobileNewUrl() {
		return mobileNewUrl;
	}
}
