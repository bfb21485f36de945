package com.lorvotor.shareplus.ui;

import android.view.View;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.CellTemplate;

public final class ErrorItemCell implements CellTemplate<Object> {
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
        return copy();
    }

    @Override
    public ErrorItemCell copy() throws CloneNotSupportedException {
        return ( ErrorItemCell ) super.clone();
    }
}
