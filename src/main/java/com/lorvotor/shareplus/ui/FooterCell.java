/*
 * Fills the item detail footer with the created date, modified date and file size, taken in that
 * order from a StringTriple. initView must run before bind, because bind writes into the views
 * that initView looks up.
 */
package com.lorvotor.shareplus.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.StringTriple;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class FooterCell implements RowItem<Object> {

    private TextView createdAtView;
    private TextView modifiedAtView;
    private TextView fileSizeView;

    @Override
    public void initView( View view ) {
        createdAtView = ( TextView ) view.findViewById( R.id.item_detail_createdat );
        modifiedAtView = ( TextView ) view.findViewById( R.id.item_detail_modifiedat );
        fileSizeView = ( TextView ) view.findViewById( R.id.item_detail_filesize );
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_detail_footer;
    }


    @Override
    public void bind( Object data ) {
        // Any data that is not a StringTriple makes this cast throw a ClassCastException.
        final StringTriple sourceVal = ( StringTriple ) data;
        // An empty or null value skips setText, so the view keeps whatever text it already had.
        if( !TextUtils.isEmpty( sourceVal.getFirst() ) ) {
            createdAtView.setText( sourceVal.getFirst() );
        }

        if( !TextUtils.isEmpty( sourceVal.getSecond() ) ) {
            modifiedAtView.setText( sourceVal.getSecond() );
        }

        // Visibility is set both ways so a reused view hides the size again. For example, a third
        // value of "" gives GONE, and a value such as "2 MB" gives VISIBLE with that text.
        if( !TextUtils.isEmpty( sourceVal.getThird() ) ) {
            fileSizeView.setVisibility( View.VISIBLE );
            fileSizeView.setText( sourceVal.getThird() );
        }
        else {
            fileSizeView.setVisibility( View.GONE );
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicateTyped();
    }

    @Override
    public FooterCell duplicateTyped() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the three view fields are shared until initView
        // runs on the copy.
        return ( FooterCell ) super.clone();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return duplicateTyped();
    }
}
