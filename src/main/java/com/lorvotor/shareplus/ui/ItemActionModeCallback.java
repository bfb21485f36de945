/*
 * Shows a contextual action bar for one SharePoint item, with a menu of commands built from the
 * item's resolved children, and keeps that bar in step with later updates to the same item. show()
 * ends any earlier mode and builds a properties panel and a command list. It then starts the mode
 * and attaches the panel through the hosting activity. Menu item ids are indexes into the shared
 * actions list, so each rebuild of that list is followed by invalidate(), which re-runs
 * onPrepareActionMode and renumbers the menu. When the mode ends, the host refreshes its results
 * and the item callback is unregistered.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvotor.shareplus.api.ItemCallback;
import com.lorvotor.shareplus.api.ListenerRegistry;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteWrapper;
import com.lorvotor.shareplus.field.ViewItem;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;

import java.util.List;

/**
 * Action mode that shows the commands available for an item.
 */
public final class ItemActionModeCallback implements ActionMode.Callback, ItemCallback {
    private final Activity activity;
    private CommandContext actionHandler;
    private ListenerRegistry selectionListener;
    private final FragmentHost host;

    private ActionMode actionMode;
    private List<Command> actions;
    private ItemPropertiesPanel propertiesPanel;
    private SharePointItem item;

    public ItemActionModeCallback(Activity activity, CommandContext actionHandler, ListenerRegistry selectionListener) {
        this.activity = activity;
        // The activity is also cast to FragmentHost, so an activity that does not implement that
        // interface fails here with a ClassCastException.
        this.host = (FragmentHost) activity;

        this.actionHandler = actionHandler;
        this.selectionListener = selectionListener;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Registering here ties item callbacks to the lifetime of the mode; onDestroyActionMode
        // removes the same registration.
        this.selectionListener.addCallback(this);
        // Add menu items
        onPrepareActionMode(actionMode, menu);
        // Everything OK, show the action mode
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        //Clear existing menu items
        menu.clear();

        // Each command's list index is used as both its menu id and its order, so the third
        // command gets id 2 and onActionItemClicked can find it with get(2).
        int i = 0;
        Resources res = activity.getResources();

        // Add menu items
        for (Command action : this.actions) {
            menu.add(0, i, i, action.getTitle(res)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            i++;
        }
        // Stored here as well as in show(), because the framework calls this during
        // startActionMode, before show() receives the return value.
        this.actionMode = actionMode;
        return true;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // The menu id is the list index assigned in onPrepareActionMode.
        Command operation = this.actions.get(item.getItemId());
        operation.execute2(this.actionHandler);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        // Cleanup if necessary
        this.actionMode = null;
        // Ending the mode, by the user or through finishActionMode, always asks the host to
        // refresh its results before the callback is dropped.
        this.host.refreshResults();
        this.selectionListener.removeCallback(this);
    }

    public final void finishActionMode() {
        // A null mode makes this a no-op; onDestroyActionMode sets the field back to null once a
        // mode ends.
        if (this.actionMode != null)
            this.actionMode.finish();
    }

    public final void show(SharePointItem item) {
        // Finish any existing action modes
        finishActionMode();

        // The commands are derived from the children listed under the resolved document, not from
        // the item object directly.
        SiteWrapper wrapped = ServiceLocator.getLogicService().resolveDocument(item);
        List<ViewItem> items = ServiceLocator.getLogicEvents().listChildren(wrapped);

        // Prepare the properties panel
        this.propertiesPanel = new ItemPropertiesPanel();

        // Set the item
        this.item = item;

         // Prepare the commands for this item, based on the panel
        this.actions = CommandRegistry.getInstance().createForItems(items, propertiesPanel);

        // Launch the action mode
        this.actionMode = this.activity.startActionMode(this);

        this.actionMode.setTitle(item.getTitle());

        // The panel receives the item before it is attached, because its onCreateContent registers
        // listeners only when an item is already set.
        this.propertiesPanel.setItem(item);

        // Selecting the attached panel ends this action mode.
        host.attachFragment(this.propertiesPanel, new FragmentHost.Callback() {
            @Override
            public void onSelected() {
                finishActionMode();
            }
        });
    }

    // ItemCallback

    @Override
    public final void onItem(SharePointItem item) {
        onItemChanged(item);
    }

    public void onItemChanged(final SharePointItem updated) {
        final Activity activity = this.activity;
        // Item callbacks can arrive on any thread, so the action list and the mode are touched
        // only on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates are ignored before show() has set an item, and for any item whose id
                // differs from the one shown.
                if (item != null && item.getItemId().equals(updated.getItemId())) {
                    SiteWrapper wrapped = ServiceLocator.getLogicService().resolveDocument(updated);
                    List<ViewItem> items = ServiceLocator.getLogicEvents().listChildren(wrapped);

                    actions = CommandRegistry.getInstance().createForItems(items, propertiesPanel);

                    if (actionMode != null) {
                        // invalidate() re-runs onPrepareActionMode, which rebuilds the menu from
                        // the new actions list so ids and indexes match again.
                        actionMode.invalidate();
                        actionMode.setTitle(updated.getTitle());
                    }
                }
            }
        });
    }
}
