/*
 * Displays a SyncListItem in the sync upload row layout. initView looks up the child views once,
 * and bind or bindItem fills them, so initView has to run first. The name line combines the item
 * label and its site library label, each with its own text style, and the state text and the count
 * go to the error text and the sync icon. Each copy method returns a shallow clone that refers to
 * the same views.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.SyncListItem;
import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

/**
 * A list view row for displaying a synced list (SyncListItem) together with its state text
 */
public class SyncListRow implements RowItem{

    private IconSubicon icon;
    private TextView nameText;
    private TextView errorText;
    private View divider;
    private ImageView actionButton;


    @Override
    public void bind(Object item)
    {
        // The cast means only SyncListItem objects can be bound; any other type throws
        // ClassCastException.
        bindItem((SyncListItem)item);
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
        icon = (IconSubicon)view.findViewById(R.id.item_icon);
        nameText = (TextView)view.findViewById(R.id.docItem_Name);
        errorText = (TextView)view.findViewById(R.id.error_Message);
        divider =  view.findViewById(R.id.vertical_divider);
        actionButton = (ImageView)view.findViewById(R.id.actionButton);
    }

    public final void bindItem(SyncListItem item) {
        icon.setIconResource(IconResolver.getIconForLibrary(icon.getContext(),item.getHolder()));

        // The trailing space separates the two labels and is left out of the title span below.
        String itemName = item.getHolder().getLabel2() + " ";
        String quantityString = nameText.getContext().getResources().getString(R.string.sync_web_separator)
                + " " + item.getHolder().getSiteLibrary().getLabel2();
        String text = itemName + quantityString;
        SpannableString styledText = new SpannableString(text.toString());

        Context context = nameText.getContext();
        // With a label of "Docs", itemName is "Docs " (length 5). The title style covers indices
        // 0–4 ("Docs") and leaves the space at index 4 unstyled. The subtitle style covers index 5
        // to the end: the separator, a space and the library label.
        styledText.setSpan(new TextAppearanceSpan(context, R.style.ListItemTitle), 0, itemName.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new TextAppearanceSpan(context, R.style.ListItemSubtitle_Version), itemName.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameText.setText(styledText);


        // In this row the state text is always shown, the sync icon always shows the count, and
        // the divider and action button are always hidden.
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(item.getStateText());

        icon.setSyncIcon(item.getCount());
        icon.setSyncIconVisibility(View.VISIBLE);
        divider.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }



    @Override
    public final int getLayoutId(){
        return R.layout.sync_upload_row;
    }

    public final SyncListRow copy() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly, so the copy points at the same view instances
        // as the original.
        return (SyncListRow) super.clone();
    }
}
