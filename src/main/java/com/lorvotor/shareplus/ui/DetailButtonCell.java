/*
 * Binds the fixed view IDs celldetailbutton and iconview, and forwards button clicks to a
 * CellDetailListener. The no-argument constructor leaves the listener null, so clicks are then
 * ignored.
 */
package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SharePointItem;

public abstract class DetailButtonCell extends CellViewHolder<SharePointItem> {
    private CellDetailListener listener;

    public DetailButtonCell() {
    }

    public DetailButtonCell(CellDetailListener listener) {
        this.listener = listener;
    }

    public final void setIconResource(int resId) {
        getIconView().setIconResource(resId);
    }

    @Override
    public final int getButtonId() {
        return R.id.celldetailbutton;
    }

    @Override
    public final int getIconId() {
        return R.id.iconview;
    }

    @Override
    public final void onItemClicked(SharePointItem item) {
        if (listener != null) {
            listener.onDetailSelected(item);
        }
    }
}
