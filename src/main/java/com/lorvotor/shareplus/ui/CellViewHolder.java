/*
 * Base holder for a cell made of an icon and a button. Subclasses name the two view IDs, and
 * bindViews looks them up in an inflated row. bindItem then sets the icon and routes button clicks
 * to onItemClicked with the bound item. bindViews must run before bindItem, since both views are
 * null until then.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.ImageView;

public abstract class CellViewHolder<T> {
    private IconSubicon iconView;
    private ImageView button;

    abstract void onItemClicked(T i);

    abstract int getButtonId();

    abstract int getIconId();

    protected CellViewHolder() {
        super();
    }

    public final IconSubicon getIconView() {
        return this.iconView;
    }

    public final ImageView getButton() {
        return this.button;
    }

    protected final void bindViews(View view) {
        this.iconView = (IconSubicon) view.findViewById(getIconId());
        this.button = (ImageView) view.findViewById(getButtonId());
    }

    public final void bindItem(int itemIconId, T item) {
        iconView.setIconResource(itemIconId);
        bindClick(item);
    }

    /**
     * Each call replaces the previous listener, so a reused row reports the item it was bound to
     * last.
     */
    public final void bindClick(final T item) {
        this.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClicked(item);
            }
        });
    }
}
