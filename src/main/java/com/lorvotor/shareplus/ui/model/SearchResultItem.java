/*
 * Display model for one search hit. It copies values from a QueryItem at construction and exposes
 * them through getters; the value behind each getter is noted per field.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.Context;
import android.text.Spannable;

import com.lorvotor.shareplus.field.QueryItem;
import com.lorvotor.shareplus.field.Sized;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.utils.DateHelper;

import java.net.URI;

public class SearchResultItem extends Sized {
	/**
	 * Holds the query item's path; returned by getTitle.
	 */
	private String title;
	private Spannable highlightedText;
	/**
	 * Holds the author; returned by getUrl.
	 */
	private String url;
	/**
	 * Holds the write date in medium format; returned by getSizeLabel.
	 */
	private String path;
	/**
	 * Holds the icon resource from IconResolver; returned by getIconRes.
	 */
	private int sizeLabel;
	private URI uri;
	
	public SearchResultItem(QueryItem item, Context context) {
		title = item.getPath();
		highlightedText = item.getHighlightedSummary();
		url = item.getAuthor();
		path = DateHelper.formatMediumDate(item.getWriteDate(), false);
		sizeLabel = IconResolver.getIconForItem(context, item);
		uri = item.getUri();
	}

	/**
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}
	
	/**
	 * @return the highlighted summary
	 */
	public final Spannable getHighlightedText() {
		return highlightedText;
	}

	/**
	 * @return the url
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * @return the formatted write date
	 */
	public final String getSizeLabel() {
		return path;
	}

	public final int getIconRes() {
		return sizeLabel;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lorvotor.shareplus.field.Sized#getSize()
	 */
	@Override
	public final short getSize() {
		// Every search result counts as size 1.
		return 1;
	}

	public final URI getUri() {
		return uri;
	}
}
