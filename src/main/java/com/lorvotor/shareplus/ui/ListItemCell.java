/*
 * Row cell for a SharePoint item with sync status: initView inflates the docitem_cell layout into
 * the template's stub and looks up the text views, then bind fills them from the SyncStatusItem's
 * source item. That covers the title, the body text, a version line, a modified-by line, the
 * checkout icon, the sync status and finally the file icon. The three clone methods all return a
 * ListItemCell made by copyTyped.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.SyncStatusItem;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;
import com.lorvotor.utils.DateHelper;

import java.util.Date;

public final class ListItemCell extends SyncStatusRow implements RowItem {

    private TextView nameView;
    private TextView subtitleView;
    private TextView versionView;
    private TextView modifiedByView;

    /**
     * clone, duplicateTyped and duplicate all route through copyTyped, so each returns a
     * ListItemCell.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyTyped();
    }

    @Override
    public RowItem duplicateTyped() throws CloneNotSupportedException {
        return copyTyped();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return copyTyped();
    }

    public ListItemCell(CellDetailListener detailListener) {
        super(detailListener);
    }

    @Override
    public void initView(View view) {
        // The stub is inflated before bindViews and the lookups below, so views from docitem_cell
        // are already in the hierarchy when they are searched for.
        ViewStub cellStub = (ViewStub) view.findViewById(R.id.cell_stub);
        cellStub.setLayoutResource(R.layout.docitem_cell);
        cellStub.inflate();

        bindViews(view);

        this.nameView = (TextView) view.findViewById(R.id.docItemName);
        this.subtitleView = (TextView) view.findViewById(R.id.docItemSubTitle);
        this.versionView = (TextView) view.findViewById(R.id.versionNumber);
        this.modifiedByView = (TextView) view.findViewById(R.id.modifiedBy);
    }

    @Override
    public void bind(Object data) {
        SyncStatusItem syncStatusItem = (SyncStatusItem) data;
        bindItem(syncStatusItem);
    }

    @Override
    public int getLayoutId() {
        int listRowLayout = R.layout.list_cell_template;
        return listRowLayout;
    }

    public void bindItem(SyncStatusItem data) {
        SharePointItem item = data.getSource();

        nameView.setText(item.getTitle());
        subtitleView.setText(item.getBodyText());

        String version = item.getVersion();
        Resources res = nameView.getResources();
        // The version appears only when it is non-empty and the site has versioning enabled; an
        // empty or null version hides the line even on a versioned site, and GONE frees its space.
        if (!TextUtils.isEmpty(version) && item.getSite().isEnableVersioning()) {
            versionView.setVisibility(View.VISIBLE);
            String translatedVersion = String.format(res.getString(R.string.version_format), version);
            versionView.setText(translatedVersion);
        } else {
            versionView.setVisibility(View.GONE);
        }

        // A missing editor, or a view already GONE, blanks the text; visibility itself is never
        // changed here. Otherwise item_modify_date receives the editor first, then the
        // medium-format modified date.
        if (TextUtils.isEmpty(item.getEditor()) || modifiedByView.getVisibility() == View.GONE) {
            modifiedByView.setText("");
        } else {

            Date dateString = item.getModified();
            String formattedDateText = DateHelper.formatMediumDate(dateString, false);
            String modifiedBy = String.format(res.getString(R.string.item_modify_date), item.getEditor(), formattedDateText);
            modifiedByView.setText(modifiedBy);
        }

        if (item.isCheckedOut()) {
            super.getIconView().setCheckoutIconVisibility(View.VISIBLE);
        } else {
            super.getIconView().setCheckoutIconVisibility(View.GONE);
        }

        // Sync status is bound after the text fields and the checkout icon are set.
        super.bindSyncStatus(data);

        // Passes the icon resolved for this file, with the item, to the two-argument bindItem
        // overload.
        bindItem(IconResolver.getIconForFile(nameView.getContext(), item, false), item);
    }

    /**
     * Casts the copy from super.clone() back to ListItemCell for the three clone entry points.
     */
    public ListItemCell copyTyped() throws CloneNotSupportedException {
        return (ListItemCell) super.clone();
    }
}
