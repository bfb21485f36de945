/*
 * Bridges a list's multi-choice action mode to a SelectionCallback: it inflates the given menu,
 * tells the callback when the mode starts and ends, and passes the checked item ids on each action
 * click. The title shows the checked count, and the current ActionMode is kept so finishActionMode
 * can close it from outside.
 */
package com.lorvotor.shareplus.ui.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.lorvotor.shareplus.R;

public class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
    private final AbsListView listView;
    private final int menuResId;
    private SelectionCallback callback;
    private ActionMode actionMode;

    public MultiChoiceListener(AbsListView listView, int menuId, SelectionCallback callback) {
        this.listView = listView;
        this.menuResId = menuId;
        this.callback = callback;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // getCheckedItemIds only returns ids when the adapter has stable ids.
        return this.callback.onActionItemSelected(mode, item, listView.getCheckedItemIds());
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(this.menuResId, menu);
        actionMode = mode;
        this.callback.setActive(true);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        this.callback.setActive(false);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the platform the menu was not changed.
        return false;
    }

    @Override
    public final void onItemCheckedStateChanged(ActionMode mode,
                                                int position, long id, boolean checked) {
        int checkedCount = listView.getCheckedItemCount();
        String description = this.listView.getResources().getString(R.string.selected_description);
        // The selected_description format string receives the checked count, so three checked rows
        // pass 3.
        mode.setTitle(String.format(description, checkedCount));
    }

    public final void finishActionMode() {
        if (actionMode != null) {
            // finish also triggers onDestroyActionMode, which clears the field and sets the
            // callback inactive.
            this.actionMode.finish();
            actionMode = null;
        }
    }

}
