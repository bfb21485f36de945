/*
 * Receives action clicks with checked item ids, and action mode start and end.
 */
package com.lorvotor.shareplus.ui.util;

import android.view.ActionMode;
import android.view.MenuItem;

public interface SelectionCallback {
    boolean onActionItemSelected(ActionMode mode, MenuItem item, long[] selected);
    
    void setActive(boolean isActive);
}
