/*
 * Row that shows an ErrorDetails message as a title next to a fixed site icon. initView must be
 * called with an inflated sites_item view before bind. The untyped bind casts its argument to
 * ErrorDetails.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class SiteItem implements RowItem {

    private TextView titleView;
    private ImageView iconView;
    
    @Override
    public void bind(Object row) {
        // Any row that is not an ErrorDetails makes this cast throw ClassCastException.
        this.bind((ErrorDetails)row);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
    
    @Override
    public RowItem duplicateTyped() throws CloneNotSupportedException {
        return this.copy();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return this.copy();
    }

    @Override
    public final void initView(View view) {
        this.titleView = (TextView)view.findViewById(R.id.sites_home_item_text);
        this.iconView = (ImageView)view.findViewById(R.id.item_icon);
        this.iconView.setBackgroundResource(R.drawable.ic_site_view);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.sites_item;
    }

    public final void bind(ErrorDetails errorDetails) {
        this.titleView.setText(errorDetails.getMessage());
    }
    
    /**
     * Shallow copy through Object.clone; the copy shares view fields until its own initView runs.
     */
    public final SiteItem copy() throws CloneNotSupportedException {
        return (SiteItem)super.clone();
    }
}
