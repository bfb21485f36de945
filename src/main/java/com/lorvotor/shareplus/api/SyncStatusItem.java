/*
 * Pairs a SharePointItem with its SyncState and derives which sync icon, if any, applies.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.BaseWebNode;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SyncState;

public final class SyncStatusItem {
    private SharePointItem source;
    private SyncState status;
    public SyncStatusItem(SharePointItem source, SyncState status) {
        this.source = source;
        this.status = status;
    }
    public SharePointItem getSource() {
        return source;
    }
    public void setSource(SharePointItem value) {
        source = value;
    }
    public SyncState getStatus() {
        return status;
    }
    public void setStatus(SyncState value) {
        status = value;
    }
    public int getIconResource() {
        // Finished items whose content type is a BaseWebNode get the blue pin drawable in place of
        // the state's own.
        if (status == SyncState.FinishedOk && source.getContentType() instanceof BaseWebNode) {
            return R.drawable.ic_sync_blue_pin;
        }
        return status.getDrawableRes();
    }
    public boolean hasStatus() {
        // True only when the state has a drawable and the item is either not a folder or
        // isFolderType reports true; a folder for which isFolderType is false gets none.
        return status.getDrawableRes() != null && (!source.isFolder() || source.isFolderType());
    }
}
