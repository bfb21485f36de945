package com.lorvotor.shareplus.field;

/**
 * One result of the offline search: a cached item that matched the search terms. Its size, 2, is
 * what tells a result cell to bind it as a site item.
 */
public class SiteItem extends Sized {

	private final String spId;
	private final String iconName;
	private final String title;
	private final String snippet;
	private final String searchTerms;

	/**
	 * serial is the row's position in the results table and is not kept.
	 */
	public SiteItem(int serial, String spId, String iconName, String title, String snippet, String searchTerms) {
		this.spId = spId;
		this.iconName = iconName;
		this.title = title;
		this.snippet = snippet;
		this.searchTerms = searchTerms;
	}

	@Override
	public short getSize() {
		return 2;
	}

	public String getItemId() {
		return spId;
	}

	public String getIconName() {
		return iconName;
	}

	public String getTitle() {
		return title;
	}

	/** The matching snippet. */
	public String getDescription() {
		return snippet;
	}

	public String getSearchTerms() {
		return searchTerms;
	}
}
