/*
 * Base for the rows of the item edit form. Each cell binds its title and required-marker views
 * from the shared row layout. It holds the FragmentDialogListener it reports changes and dialogs
 * to, and keeps the string that subclasses pass as the first argument of onItemChanged. Copies are
 * shallow clones made through copy, which CellFactory uses to turn a prototype into a new cell.
 */
package com.lorvotor.shareplus.ui.edit;

import android.view.View;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.FragmentDialogListener;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public abstract class BaseCell implements RowItem<FieldModel> {

    private TextView titleView;

    private TextView requiredView;

    private FragmentDialogListener listener;
    private String currentValue;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public RowItem<FieldModel>  duplicateTyped() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return copy();
    }

    protected final void bindViews(View root) {
		titleView = (TextView) root.findViewById(R.id.item_detail_property);
		requiredView = (TextView) root.findViewById(R.id.item_detail_required_text);
	}
	
	/**
	 * Returns the listener set by setListener, and null until one is set. Subclasses call
	 * onItemChanged and showDialog on it without a check.
	 */
	public final FragmentDialogListener createLoader() {
		return listener;
	}

	public final void setListener(FragmentDialogListener listener) {
		this.listener = listener;
	}
	
	public final void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}
	public final String getCurrentValue() {
		return currentValue;
	}

    /**
     * A field-by-field Object.clone, so the copy shares the views, listener and value of the
     * original until they are replaced.
     */
    public final BaseCell copy() throws CloneNotSupportedException {
        return (BaseCell) super.clone();
	}
	
	public final TextView getTitleView() {
		return titleView;
	}

	public final void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	public final void setRequiredView(TextView requiredView) {
		this.requiredView = requiredView;
	}

    @Override
    public final int getLayoutId() {
        return R.layout.edit_item_row_template;
    }

    /**
     * bindViews must have run first, or both views are still null here.
     */
    protected final  void bindCommon(FieldModel item) {
		titleView.setText(item.getTitle());
		// GONE rather than INVISIBLE, so a non-required field takes no space for the marker.
		requiredView.setVisibility(item.isRequired() ? View.VISIBLE : View.GONE);
		
	}
}
