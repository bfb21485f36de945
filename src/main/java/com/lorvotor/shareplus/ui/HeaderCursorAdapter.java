package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

/**
 * Custom adapter capable of loading data and bind headers using a dedicated view type
 */
public abstract class HeaderCursorAdapter extends CursorAdapter implements StickyGridHeadersBaseAdapter {
    /**
     * cursor holds one row per header, while the inherited item cursor holds the items.
     */
    private final LayoutInflater inflater;
    private int[] headerIds;
    private Cursor cursor;

    /**
     * Initializes an instance of the {@link HeaderCursorAdapter} class
     * @param context the context to run in
     * @param headerIds  id's for the header text
     */
    public HeaderCursorAdapter(Context context, int[] headerIds) {
        // Starts with no item cursor; data arrives through swapCursors.
        super(context, null, 0);
        // Copied so later changes to the caller's array do not change the header titles.
        this.headerIds = headerIds.clone();
        this.inflater = LayoutInflater.from(context);
    }

    /** {@inheritDoc} */
    @Override
    public final int getCountForHeader(int position) {
        // Requires a header cursor from swapCursors; without one this throws NullPointerException.
        moveCursorTo(position);
        return cursor.getInt(cursor.getColumnIndex("headerCount"));
    }

    /** {@inheritDoc} */
    @Override
    public final int getNumHeaders()
    {
        // Zero headers until swapCursors provides a header cursor.
        return cursor == null ? 0 : cursor.getCount();
    }

    /** {@inheritDoc} */
    @Override
    public final View getHeaderView(int position, View convertView, ViewGroup parent) {
        moveCursorTo(position);
        int headerIndex = cursor.getInt(cursor.getColumnIndex("headerIndex"));
        // headerIndex selects a title, e.g. headerIndex 1 with headerIds {A, B} gives B; an index
        // outside the array throws.
        int headerId = headerIds[headerIndex];
        return RowViewFactory.obtainViewWithId(inflater, position, convertView, parent, headerId);
    }


    /**
     * Replaces the current underlying structure
     * @param cursor - the cursor holding the header information ("headerCount" and "headerIndex" columns)
     * @param itemCursor - the new cursor data for the items
     */
    public final void swapCursors(Cursor cursor, Cursor itemCursor){
        // The header cursor is set first so it is in place when swapCursor tells the list to
        // redraw.
        this.cursor = cursor;
        this.swapCursor(itemCursor);
    }

    private void moveCursorTo(int position){
        // A position outside the header cursor fails loudly instead of reading a stale row.
        if (!cursor.moveToPosition(position)){
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }
    }
}
