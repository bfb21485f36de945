/*
 * Header row holding the title TextView of the title layout, which it sets from either a string
 * resource id or plain text. RowViewFactory creates it, tags the inflated view with it and calls
 * initView before any title is set.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class TitleRow implements RowItem {
    private TextView titleText;

    @Override
    public void bind(Object item)
    {
        // bind accepts only an Integer string resource id; any other type fails the cast.
        setTitle((Integer)item);
    }



    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public RowItem duplicateTyped() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public final void initView(View view) {
        titleText = (TextView)view.findViewById(R.id.title_text);
    }

    public final void setTitle(Integer titleId) {
        // The Integer is unboxed, so the resource-id overload of setText is used; passing null
        // would throw.
        titleText.setText(titleId);
    }

    public final void setTitle(String titleText) {
        this.titleText.setText(titleText);
    }

    @Override
    final public int getLayoutId() {
        return R.layout.title_view;
    }

    public final  TitleRow copy() throws CloneNotSupportedException {
        // The clone is shallow and shares the same TextView.
        return (TitleRow) super.clone();
    }
}
