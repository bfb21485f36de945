/*
 * Row holder contract: the layout to inflate, view lookup once inflated, and copying.
 */
package com.lorvotor.shareplus.ui.util;

import android.view.View;

public interface RowLayout extends Cloneable
{
    void initView(View convertView);
    int getLayoutId();
    RowLayout duplicate() throws CloneNotSupportedException;
}
