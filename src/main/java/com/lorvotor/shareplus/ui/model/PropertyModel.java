package com.lorvotor.shareplus.ui.model;

/**
 * One row of an item's properties: the field title and its formatted value. A rich-text value is
 * HTML and is shown as the page body; a compact row is shown as plain text with fewer lines.
 */
public final class PropertyModel {
	private final String title;
	private final String value;
	private final boolean richText;
	private final boolean compact;

	public PropertyModel(String title, String value, boolean richText, boolean compact) {
		this.title = title;
		this.value = value;
		this.richText = richText;
		this.compact = compact;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public String getBodyHtml() {
		return value;
	}

	public boolean isRichText() {
		return richText;
	}

	public boolean isCompact() {
		return compact;
	}
}
