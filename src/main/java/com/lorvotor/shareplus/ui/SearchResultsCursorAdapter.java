/*
 * Shows cursor rows of search results as document cells, with query matches in each snippet set in
 * bold. updateCursor swaps in the cursor together with the query used to highlight it. newView
 * resolves column indexes from the first cursor it sees, inflates the cell template around a
 * doc-item stub and caches the views in a ResultViewHolder. bindView then fills in the title, the
 * highlighted snippet and the icon.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.IconResolver;

import java.util.Locale;

public class SearchResultsCursorAdapter extends ResourceCursorAdapter {
	/**
	 * -1 means the indexes are not yet resolved. They are resolved once and kept across cursor
	 * swaps, so every cursor must have the same column layout.
	 */
	private int spIdIndex = -1;
	private int titleIndex = -1;
	private int snippetIndex = -1;
	private int iconIndex = -1;
	private final LayoutInflater inflater;
	/**
	 * An empty query makes highlightMatches bold nothing.
	 */
	private String queryText = "";
	
	public SearchResultsCursorAdapter(Context context) {
		super(context, R.layout.search_cell_template, null, 0);
		inflater = LayoutInflater.from(context);
	}
	
	private static class ResultViewHolder {
		private TextView titleView;
		private TextView subtitleView;
		private IconSubicon iconView;
		private View separatorView;
	}

	public final void updateCursor(Cursor cursor, String queryText) {
		super.swapCursor(cursor);
		this.queryText = queryText;
	}
	
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (spIdIndex == -1) {
			spIdIndex = cursor.getColumnIndex("spID");
			titleIndex = cursor.getColumnIndex("title");
			snippetIndex = cursor.getColumnIndex("snippet");
			iconIndex = cursor.getColumnIndex("iconName"); 
		}
		View v = inflater.inflate(R.layout.search_cell_template, parent, false);
		ViewStub stub = (ViewStub) v.findViewById(R.id.cell_stub);
		stub.setLayoutResource(R.layout.docitem_cell);
	    stub.inflate();
	    ResultViewHolder holder = new ResultViewHolder();
	    holder.titleView = (TextView) v.findViewById(R.id.docItemName);
		holder.subtitleView = (TextView) v.findViewById(R.id.docItemSubTitle);
		holder.iconView = (IconSubicon) v.findViewById(R.id.iconview);
		holder.separatorView = v.findViewById(R.id.separator_line);
	    holder.separatorView.setVisibility(View.GONE);
	    v.setTag(holder);
		return v;
	}
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {		
		ResultViewHolder holder = (ResultViewHolder)view.getTag();
		
		holder.titleView.setText(cursor.getString(titleIndex));
		
		String snippet = cursor.getString(snippetIndex);
		CharSequence boldedSnippet = highlightMatches(snippet, queryText);
		holder.subtitleView.setText(boldedSnippet);
		
		String iconName = cursor.getString(iconIndex);
		int drawableId = IconResolver.resolveDrawableId(context, iconName);
		holder.iconView.setIconResource(drawableId);		
	}
	
	public static CharSequence highlightMatches(String snippet, String query) {
		// The lowercased snippet is compared with the query exactly as given, so only a lowercase
		// query matches. For "12;#Report report" and "report", the cleaned text "Report report"
		// gets bold at 0–6 and 7–13. The length check keeps spans inside the text.
		int queryLength = query.length();
		String h = cleanSnippet(snippet);
		SpannableStringBuilder b = new SpannableStringBuilder(h);
		String searchIn = h.toLowerCase(Locale.getDefault());
		int start = searchIn.indexOf(query);
		while (queryLength > 0 && start > -1 && start + queryLength <= h.length()) {
			b.setSpan(new StyleSpan(Typeface.BOLD), start, start
					+ queryLength, 0);
			// Searching resumes one character after the match, so overlapping matches are bolded
			// too; "aa" in "aaa" matches at 0 and 1.
			start = searchIn.indexOf(query, start + 1);
		}	
		return b;
	}

	private static String cleanSnippet(String s) {
		// Null becomes empty. The first run of digits followed by ";#" is removed wherever it
		// appears, so "12;#Budget" becomes "Budget".
		return s == null ? "" : s.trim().replaceFirst("[0-9]+;#", "");
	}
}
