/*
 * ImageView that remembers the last resource id passed to setImageResource, so getIconString can
 * return that resource's entry name. Images set by any other means are not recorded.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SPImageView extends ImageView {
    private int iconResId;

    public SPImageView(Context context) {
        super(context);
    }

    public SPImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void setImageResource(int resId) {
        super.setImageResource(resId);
        iconResId = resId;
    }

    public final String getIconString() {
        return getContext().getResources().getResourceEntryName(iconResId);
    }

}
