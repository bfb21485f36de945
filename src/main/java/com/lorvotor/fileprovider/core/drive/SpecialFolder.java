package com.lorvotor.fileprovider.core.drive;

/**
 * A virtual folder listed beside My Drive: its id in item ids, the Drive query that lists it, its
 * title and the mime type its row carries.
 */
public final class SpecialFolder {
	private final String id;
	private final String query;
	private final int titleResId;
	private final String mimeType;

	public SpecialFolder(String id, String query, int titleResId, String mimeType) {
		this.id = id;
		this.query = query;
		this.titleResId = titleResId;
		this.mimeType = mimeType;
	}

	public String getId() {
		return id;
	}

	public String getQuery() {
		return query;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public String getMimeType() {
		return mimeType;
	}
}
