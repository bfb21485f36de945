/*
 * Static row that only supplies the error layout. It has no views to look up and ignores bound
 * data, so any object may be passed to bind. Copies come from Object.clone through duplicateTyped.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class ErrorItemCell implements RowItem<Object> {
    @Override
    public void initView( View view ) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.item_detail_error;
    }

    @Override
    public void bind( Object data ) {

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicateTyped();
    }

    @Override
    public ErrorItemCell duplicateTyped() throws CloneNotSupportedException {
        return ( ErrorItemCell ) super.clone();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return duplicateTyped();
    }
}
