/*
 * Query options entry that stores a URL as its name and passes the list and custom title to the
 * parent with a null first argument.
 */
package com.lorvotor.shareplus.field;

public final class SiteEntry extends QueryOptions{

	private String name;
	
	public SiteEntry(SpList site, final String url, final String customTitle) {
		super(null, site, customTitle);
		name = url;
	}

	public String getName() {
		return name;
	}

	public static class SiteEntryBuilder {
		private SiteEntry site;

		/**
		 * Builds the entry at once; getSite then returns that same instance.
		 */
		public static SiteEntryBuilder create(SpList site, final String url, final String customTitle) {
			SiteEntryBuilder builder = new SiteEntryBuilder();

			builder.site = new SiteEntry(site, url, customTitle);
			return builder;
		}

		public final SiteEntry getSite() {
			return site;
		}
	}
}
