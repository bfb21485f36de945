/*
 * Binds one pending sync change to a row: its local path as the name, a status line, a status
 * badge on the icon, and an action button whose clicks are reported to the listener given at
 * construction. bind first restores the button and divider to visible, then lets the status hide
 * or restyle them. That way a reused row does not carry the previous change's button, divider or
 * badge into the new one for the five listed statuses. initView must be called before bind,
 * because every step writes to the views it finds.
 */
package com.lorvotor.shareplus.ui;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.ui.util.RowItem;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class SyncUploadRow implements RowItem {
    
    private TextView nameView;
    private TextView errorView;
    private IconSubicon iconView;
    private ImageView actionButton;
    private View dividerView;
    private ItemSelectionListener clickListener;

    @Override
    public void bind(Object row) {
        // Rows handed in untyped must be SyncChange objects, or the cast throws.
        this.bind((SyncChange)row);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
    
    @Override
    public RowItem duplicateTyped() throws CloneNotSupportedException {
        return this.copy();
    }
    
    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return this.copy();
    }
    
    /**
     * A null listener is allowed; bind then attaches no click handler.
     */
    public SyncUploadRow(ItemSelectionListener clickListener) {
        this.clickListener = clickListener;
    }
    
    @Override
    public final void initView(View view) {
        this.nameView = (TextView)view.findViewById(R.id.docItem_Name);
        this.errorView = (TextView)view.findViewById(R.id.error_Message);
        this.iconView = (IconSubicon)view.findViewById(R.id.item_icon);
        this.actionButton = (ImageView)view.findViewById(R.id.actionButton);
        this.dividerView = view.findViewById(R.id.vertical_divider);
    }
    
    public final void bind(final SyncChange change) {
        // Reset first, because the Finished case hides both views and the holder is reused across
        // rows.
        this.actionButton.setVisibility(View.VISIBLE);
        this.dividerView.setVisibility(View.VISIBLE);
        
        this.nameView.setText(change.getLocalPath());
        this.iconView.setIconResource(change.getRetryCount());
        
        this.bindStatusText(change);
        
        switch (change.getStatus()) {
            // A finished change has nothing to act on, so the button, divider and badge are
            // hidden.
            case Finished:
                // hide the action button
                this.actionButton.setVisibility(View.GONE);
                this.dividerView.setVisibility(View.GONE);
                this.iconView.setSyncIconVisibility(View.GONE);
                break;
            case Processing:
                this.actionButton.setImageResource(R.drawable.ic_sync_cancel);                
                this.iconView.setSyncIcon(R.drawable.ic_sync_status_processing);
                this.iconView.setSyncIconVisibility(View.VISIBLE);
                break;
            // Conflict and Error share the same button image and error badge; only the status text
            // tells them apart.
            case Conflict:
                this.actionButton.setImageResource(R.drawable.ic_sync_conflict);
                this.iconView.setSyncIcon(R.drawable.ic_sync_status_error);
                this.iconView.setSyncIconVisibility(View.VISIBLE);
                break;
            case Error:
                this.actionButton.setImageResource(R.drawable.ic_sync_conflict);
                this.iconView.setSyncIcon(R.drawable.ic_sync_status_error);
                this.iconView.setSyncIconVisibility(View.VISIBLE);
                break;
            case Pending:
                this.actionButton.setImageResource(R.drawable.ic_sync_cancel);
                // Pending additions get their own badge; any other edit mode uses the general
                // pending badge.
                int iconId = (change.getEditMode() == EditMode.Add ? 
                        R.drawable.ic_sync_status_pending_add : R.drawable.ic_sync_status_pending);
                this.iconView.setSyncIcon(iconId);
                this.iconView.setSyncIconVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // The listener is attached again on each bind, so a tap reports the change bound most
        // recently, not one captured for an earlier row.
        if (clickListener != null) {
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemSelected(change);
                }
            });
        }
    }

    /**
     * Fills the status line from the change's status. Only Pending, Error and Conflict-on-add put
     * the change's own data into the text.
     */
    private void bindStatusText(final SyncChange change) {
        switch (change.getStatus()) {
            case Conflict:
                EditMode editMode = change.getEditMode();
                // A conflict with an edit mode other than Edit or Add leaves the status line as it
                // was.
                if (editMode == EditMode.Edit) {
                    this.errorView.setText(this.errorView.getContext().getString(R.string.pending_update_conflict));
                }
                else if (editMode == EditMode.Add) {
                    // Html.fromHtml lets the conflict string carry markup around the inserted
                    // path.
                    this.errorView.setText(Html.fromHtml(this.errorView.getContext().getString(
                            R.string.conflict_add_document, change.getLocalPath())));
                }
                return;
            case Error:
                String errorMessage = this.errorView.getContext().getResources().getString(
                        R.string.pending_update_error, change.getErrorMessage());
                this.errorView.setText(errorMessage);
                return;
            case Finished:
                this.errorView.setText(this.errorView.getContext().getString(R.string.pending_update_finished));
                return;
            case Pending:
                final String altMessage = change.getErrorMessage();
                // A pending change may carry a message; without one, the plain pending text is
                // shown.
                if (altMessage == null) {
                    this.errorView.setText(this.errorView.getContext().getString(R.string.pending_update_pending));
                }
                else {
                    this.errorView.setText(this.errorView.getContext().getString(R.string.pending_update_pending_with_message, altMessage));
                }
                return;
            case Processing:
                this.errorView.setText(this.errorView.getContext().getString(R.string.pending_update_processing));
                return;
            default:
                return;
        }
    }
    
    @Override
    public final int getLayoutId() {
        return R.layout.sync_upload_row;
    }
    
    /**
     * Shallow copy via Object.clone. The copy keeps the same click listener and shares view fields
     * until initView runs on it.
     */
    public final SyncUploadRow copy() throws CloneNotSupportedException {
        return (SyncUploadRow)super.clone();
    }
}
