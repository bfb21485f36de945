/*
 * Compound view that inflates icon_subicon into itself and keeps the main, sync and checkout image
 * views from that layout. Callers set images and visibility through it. The two SPImageView
 * children can report the resource entry name of the image last set on them.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvotor.shareplus.R;

public class IconSubicon extends RelativeLayout {
    private SPImageView icon;
    private SPImageView syncIcon;
    private ImageView checkoutIcon;

    public IconSubicon(Context context) {
        super(context);
        initViews();
    }

    public IconSubicon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public IconSubicon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Every constructor calls this, so the three child fields are set as soon as the view exists.
     */
    private void initViews() {
        inflate(getContext(), R.layout.icon_subicon, this);
        icon = (SPImageView) findViewById(R.id.icon_view);
        syncIcon = (SPImageView) findViewById(R.id.sync_icon);
        checkoutIcon = (ImageView) findViewById(R.id.check_out_icon);
    }

    public final void setIconResource(int resourceId){
        icon.setImageResource(resourceId);
    }

    public final void setSyncIcon(int resId){
        syncIcon.setImageResource(resId);
    }

    public final void setSyncIconVisibility(int visibility) {
        syncIcon.setVisibility(visibility);
    }

    public final void setCheckoutIconVisibility(int visibility) {
        checkoutIcon.setVisibility(visibility);
    }

    /**
     * Returns the entry name of the resource last passed to setSyncIcon.
     */
    public final String getSyncIconString() {
        return syncIcon.getIconString();
    }

    public final String getIconResourceString() {
        return icon.getIconString();
    }
}
