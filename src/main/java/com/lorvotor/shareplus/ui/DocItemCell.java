/*
 * Renders a document row that also shows sync status. The shared cell template holds a stub that
 * initView fills with the document layout. bind writes the title and summary, then hands the
 * status display to the parent row. Copies come from the clone chain, so one prototype can serve
 * many rows.
 */
package com.lorvotor.shareplus.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.SyncStatusItem;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public final class DocItemCell extends SyncStatusRow implements RowItem<SyncStatusItem> {

    private TextView nameView;
    private TextView subtitleView;

    public DocItemCell( CellDetailListener listener ) {
        super( listener );
    }

    @Override
    public void initView( View view ) {
        // Inflating a stub replaces it in the hierarchy, so initView runs once per new row view.
        final ViewStub stub = ( ViewStub ) view.findViewById( R.id.cell_stub );
        stub.setLayoutResource( R.layout.docitem_cell );
        stub.inflate();
        // Called after the stub is inflated, so the document layout is already in place when the
        // parent binds its views.
        bindViews( view );

        nameView = ( TextView ) view.findViewById( R.id.docItemName );
        subtitleView = ( TextView ) view.findViewById( R.id.docItemSubTitle );
    }

    @Override
    public void bind( SyncStatusItem item ) {
        final SharePointItem source = item.getSource();
        bindItem( R.drawable.ic_item_folder, source );

        nameView.setText( source.getTitle() );
        subtitleView.setText( source.buildSummary( subtitleView.getContext() ) );
        super.bindSyncStatus( item );
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_cell_template;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicateTyped();
    }

    @Override
    public DocItemCell duplicateTyped() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the copy shares view references until initView is
        // called on it.
        return ( DocItemCell ) super.clone();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return duplicateTyped();
    }
}
