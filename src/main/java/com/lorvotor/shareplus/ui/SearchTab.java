/*
 * TabHost whose onTouchModeChanged is overridden with an empty body, so the base class does
 * nothing when touch mode changes.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class SearchTab  extends TabHost
{
    public SearchTab(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SearchTab(Context context)
    {
        super(context);
    }

    @Override
    public void onTouchModeChanged(boolean isInTouchMode)
    {
    }
}
