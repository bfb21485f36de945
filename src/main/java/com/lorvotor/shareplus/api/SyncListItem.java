/*
 * Row model pairing a synced SpList with its ListSyncStatus, turning that status into display text
 * from string and plural resources. The status can be replaced through setState while the list
 * stays fixed after construction. getStateText reads the status on every call, so the text always
 * follows the latest state.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.ListSyncStatus;
import com.lorvotor.utils.ResourceStrings;

public final class SyncListItem {
    private SpList aholder;
    private ListSyncStatus state;
    public SyncListItem(SpList aholder, ListSyncStatus state) {
        this.aholder = aholder;
        this.state = state;
    }
    public SpList getHolder() {
        return aholder;
    }
    public void setState(ListSyncStatus state) {
        this.state = state;
    }
    /**
     * Returns the status's getIcon value unchanged.
     */
    public Integer getCount() {
        Integer result = state.getIcon();
        return result;
    }
    public String getStateText() {
        String result;
        int count;
        StringBuilder inner;
        // state must be non-null here, and so must the value returned by getState, because a
        // switch on null throws NullPointerException.
        switch (state.getState()) {
            case Pending:
                result = ResourceStrings.getString2(R.string.sync_list_download_state_pending);
                break;
            case ProcessingItems:
                result = ResourceStrings.getString2(R.string.sync_list_download_state_processing_items);
                break;
            case ProcessingDocuments:
                result = ResourceStrings.getString2(R.string.sync_list_download_state_processing_documents);
                break;
            // The pending count picks the plural form and fills the number; the list description
            // follows after a space, e.g. count 3 gives the "3" form, a space, then the
            // description.
            case PartialOk:
                count = state.getPendingCount();
                inner = new StringBuilder();
                {
                    String text = ResourceStrings.getQuantityString2(R.plurals.sync_list_download_state_pending_with_quantity, count, count);

                    inner.append(text).append(" ").append(aholder.getValue());
                }
                result = inner.toString();
                break;
            // The fixed all-synchronized sentence, a space, then the list description.
            case FinishedOk:
                result = ResourceStrings.getString2(R.string.sync_list_items_all_synchronized) + " " + aholder.getValue();
                break;
            // Two plural phrases joined by spaces: the error count with the error wording, then
            // the list's item count, then the list description.
            case FinishedError:
                StringBuilder str = new StringBuilder();
                // For example, with 2 errors and 10 visible items the text is the error phrase for
                // 2, a space, the items phrase for 10, a space, then the list description.
                int count2 = state.getErrorCount();
                str.append(ResourceStrings.getQuantityString2(R.plurals.sync_list_inner_error_count, count2, count2))
                        .append(" ");
                int visibleCount = state.getVisibleCount();
                str.append(ResourceStrings.getQuantityString2(R.plurals.sync_list_items_count, visibleCount, visibleCount)).append(" ").append(aholder.getValue());
                result = str.toString();
                break;
            case CredentialsNeeded:
                // The authentication-required string is formatted into the general sync error
                // message.
                result = ResourceStrings.getString2(R.string.sync_error_msg, ResourceStrings.getString2(R.string.authentication_required));
                break;
            default:
                // Any state not listed yields an empty string instead of an exception.
                result = "";
                break;
        }
        return result;
    }
}
