/*
 * Binds favorite rows from a cursor into favorite_cell views, grouped under three section headers
 * that are handed to HeaderCursorAdapter. newView resolves the column indexes once and creates a
 * ViewHolder whose overflow button reports the row's FavoriteItem to the FavoriteItemListener.
 * bindView rebuilds that item from the current cursor row and fills in the title, the optional
 * subtitle and the icon.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.field.ItemScope;
import com.lorvotor.shareplus.ui.util.IconResolver;

public final class FavoritesAdapter extends HeaderCursorAdapter {
    /**
     * Section header string ids, passed in this order to the base adapter.
     */
    private static final int[] HEADER_TITLES = new int[] {
        R.string.action_sites,
        R.string.favorites_lists_header,
        R.string.favorites_items_documents,
    };

    /**
     * Cursor column indexes, -1 until they are resolved in newView.
     */
    private int spIdColumn = -1;
    private int titleColumn = -1;
    private int descriptionColumn = -1;
    private int iconNameColumn = -1;
    private int typeColumn = -1;

    private final LayoutInflater inflater3;
    private FavoriteItemListener listener;

    public FavoritesAdapter(Context context, FavoriteItemListener listener) {
        super(context, HEADER_TITLES);
        this.inflater3 = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Resolved only on the first call, keyed on titleColumn, so every later cursor is assumed
        // to have the same column layout. If the cursor has no title column, getColumnIndex keeps
        // returning -1 and the lookup repeats on every call.
        if (this.titleColumn == -1) {
            this.spIdColumn = cursor.getColumnIndex("spID");
            this.titleColumn = cursor.getColumnIndex("title");
            this.descriptionColumn = cursor.getColumnIndex("description");
            this.iconNameColumn = cursor.getColumnIndex("iconName");
            this.typeColumn = cursor.getColumnIndex("type");
        }

        View view = this.inflater3.inflate(R.layout.favorite_cell, parent, false);

        final ViewHolder holder = new ViewHolder();
        // Set here and again in bindView. The click handler reads holder.item at click time, so a
        // recycled view reports the row it is currently bound to.
        holder.item = this.buildItem(cursor);

        holder.titleView = (TextView) view.findViewById(R.id.item_title);
        holder.iconView = (IconSubicon) view.findViewById(R.id.icons_container);
        holder.subtitleView = (TextView) view.findViewById(R.id.item_subtitle);
        holder.overflowButton = (ImageView) view.findViewById(R.id.overflow_button);
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoritesAdapter.this.listener.onItemOverflowClick(holder.item, v);
            }
        });

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.item = this.buildItem(cursor);

        holder.titleView.setText(holder.item.getTitle());

        final String subtitle = holder.item.getDescription();
        // A null or empty description hides the subtitle. A non-empty one sets the subtitle
        // visible again, which matters when a recycled view had it hidden.
        if (org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) subtitle)) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setText(subtitle);
            holder.subtitleView.setVisibility(View.VISIBLE);
        }

        String iconName = holder.item.getIconName();
        // IconResolver maps the stored icon name to a drawable id.
        holder.iconView.setIconResource(IconResolver.resolveDrawableId(context, iconName));
    }

    private FavoriteItem buildItem(Cursor cursor) {
        return new FavoriteItem(
            cursor.getString(this.spIdColumn),
            ItemScope.fromNumber(cursor.getInt(this.typeColumn)),
            cursor.getString(this.titleColumn),
            cursor.getString(this.descriptionColumn),
            cursor.getString(this.iconNameColumn)
        );
    }

    /**
     * Implemented by the host screen, which receives the row's item and the overflow button to use
     * as a popup anchor.
     */
    public interface FavoriteItemListener {
        void onItemOverflowClick(FavoriteItem item, View anchor);
    }

    /**
     * Cached child views of one row, plus the item currently bound to it.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public IconSubicon iconView;
        public ImageView overflowButton;
        public FavoriteItem item;
    }
}
