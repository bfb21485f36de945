/*
 * Shows one search result row, filled from either a document result or a site result. initView
 * inflates docitem_cell into the template's stub and caches the text views, so it has to run
 * before bind. bindItem reads getSize to choose the binder: 1 casts to SearchResultItem, 2 to
 * SiteItem, and any other value leaves the row untouched. Each of the three copy methods goes
 * through copyCell, which relies on super.clone.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.Sized;
import com.lorvotor.shareplus.field.SiteItem;
import com.lorvotor.shareplus.ui.model.SearchResultItem;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

/**
 * A specialized ResponsiveListFragment cell that displays search result cell item.
 * 
 */
public class SearchResultCell extends DetailButtonCell implements RowItem {
    private TextView title;
    private TextView subtitle;
    private TextView modifiedBy;
    /**
     * Hidden in initView; only setSeparatorVisibility shows it again.
     */
    private View separatorLine;

    /**
     * {@inheritDoc}
     */
    @Override
    public void bind(Object value) {
        // Any value that is not Sized throws ClassCastException here.
        bindItem((Sized)value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyCell();
    }

    @Override
    public RowItem duplicateTyped() throws CloneNotSupportedException {
        return copyCell();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return copyCell();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void initView(View parent) {
        // The template has a ViewStub, so the document cell layout is inflated into it once per
        // cell view.
        ViewStub stub = (ViewStub)parent.findViewById(R.id.cell_stub);
        stub.setLayoutResource(R.layout.docitem_cell);
        stub.inflate();

        bindViews(parent);

        title = (TextView)parent.findViewById(R.id.docItemName);
        subtitle = (TextView)parent.findViewById(R.id.docItemSubTitle);
        modifiedBy = (TextView)parent.findViewById(R.id.modifiedBy);
        separatorLine = parent.findViewById(R.id.separator_line);
        // Rows start without a separator; callers enable it per position.
        separatorLine.setVisibility(View.GONE);
    }

    /**
     * Binds the provided search result item to the UI.
     * @param o {@link Sized} object instance.
     */
    public final void bindItem(Sized o) {
        // As this cell is designed for displaying only a SiteItem or a DocItem,
        // send these object types to their corresponding bind methods.
        if (o.getSize() == 1) {                 // DocItem
            bindDocItem((SearchResultItem)o);
        } else if (o.getSize() == 2) {          // SiteItem
            // Values whose size is neither 1 nor 2 fall through with no binding, so the row keeps
            // its previous text.
            bindSiteItem((SiteItem)o);
        }
    }

    private void bindSiteItem(SiteItem item) {
        title.setText(item.getTitle());
        // The description is shown with the item's search terms highlighted, using the cursor
        // adapter's helper.
        subtitle.setText(SearchResultsCursorAdapter.highlightMatches(item.getDescription(), item.getSearchTerms()));
        setIconResource(IconResolver.getDrawableIdByName(item.getIconName()));
    }

    private void bindDocItem(SearchResultItem item) {
        subtitle.setText(item.getHighlightedText());
        title.setText(item.getTitle());

        Resources res = title.getContext().getResources();
        String modifiedByText = "";
        // The modified line is filled only when a size label exists and the view is not GONE;
        // otherwise it becomes empty. For example, url "x" with label "y" gives the formatted
        // item_modify_date string, and an empty url with label "y" gives just "y".
        if (!TextUtils.isEmpty(item.getSizeLabel()) && modifiedBy.getVisibility() != View.GONE) {
            String format = res.getString(R.string.item_modify_date);
            if (!TextUtils.isEmpty(item.getUrl()) && !TextUtils.isEmpty(item.getSizeLabel())) {
                modifiedByText = String.format(format, item.getUrl(), item.getSizeLabel());
            } else if (!TextUtils.isEmpty(item.getUrl())) {
                modifiedByText = item.getUrl();
            } else if (!TextUtils.isEmpty(item.getSizeLabel())) {
                modifiedByText = item.getSizeLabel();
            }
        }

        // Always set, even to "", so a reused row does not keep the previous item's text.
        modifiedBy.setText(modifiedByText);
        setIconResource(item.getIconRes());
    }

    /**
     * Sets the visibility of the separator line.
     * @param visibility value
     */
    public final void setSeparatorVisibility(int visibility) {
        separatorLine.setVisibility(visibility);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLayoutId() {
        return R.layout.search_cell_template;
    }

    public final SearchResultCell copyCell() throws CloneNotSupportedException {
        // The copy comes from super.clone, so its view fields hold the same references as the
        // source cell.
        SearchResultCell clone = (SearchResultCell) super.clone();
        return clone;
    }
}
