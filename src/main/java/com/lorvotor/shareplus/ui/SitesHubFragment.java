/*
 * Shows the configured sites in a sticky-header grid, or a placeholder when there are none.
 * refreshContent reads the sites and error details from the sync service and switches between the
 * grid and the placeholder. On the first refresh that finds sites it creates a HomeListAdapter; on
 * later refreshes it passes the new lists to that same adapter, reached through the grid's wrapper
 * adapter. The syncing flag from setActive is applied to the adapter as a lock after every
 * refresh. Choosing the context action on selected items asks for confirmation, then removes those
 * sites behind a busy dialog and refreshes again.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.ErrorDetails;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.command.AddSiteCommand;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.util.BusyTaskDialog;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.shareplus.ui.util.MultiChoiceListener;
import com.lorvotor.shareplus.ui.util.NoContentView;
import com.lorvotor.shareplus.ui.util.SelectionCallback;

import java.util.List;

/**
 * Responsible for rendering the Sites view.
 */
public final class SitesHubFragment extends BaseContentFragment<SitesHubFragment.SitesHubViews>
                                    implements SelectionCallback{
    private HomeListAdapter adapter;
    /**
     * Kept separately because setActive can run before any adapter exists; refreshContent copies
     * it onto each adapter it creates or reuses.
     */
    private boolean syncing;

    @Override
    public void setActive(boolean active) {
        // Stored before the null check so the state is not lost while the adapter is still null.
        syncing = active;
        if (adapter != null) {
            adapter.setLocked(active);
        }
    }


    /**
     * Initializes an instance of the {@link SitesHubFragment} class.
     */
    public SitesHubFragment()
    {
        super("Sites Hub", true);
    }

    @Override
    public void onCreateMenuItems(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.sites_hub, menu);
    }


    /**
     * The fragment is attached to the command before it is executed, so the command already has it
     * when it runs.
     */
    private void showAddSiteDialog() {
        AddSiteCommand com = (AddSiteCommand)createComponent(CommandType.AddSite);
        com.setFragment(this);
        executeCommand(com);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add-site action is handled here but still passed to super, whose result is returned
        // for every item.
        if (item.getItemId() == R.id.action_add_site) {
            showAddSiteDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResultExtra(int requestCode, int resultCode, Intent data) {
        // reload the sites after a successful result
        if (resultCode == Activity.RESULT_OK){
            refreshContent();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View result = inflater.inflate(R.layout.sites_hub, container, false);
        viewHolder = new SitesHubViews();
        viewHolder.itemsGrid = (BetterColumnsStickyGridView)result.findViewById(R.id.sites_home_items);
        viewHolder.noContentStub = (ViewStub)result.findViewById(R.id.no_sites_view_stub);

        // Must run after itemsGrid and noContentStub are assigned, because refreshContent reads
        // both; the multi-choice listener is attached afterwards.
        refreshContent();
        viewHolder.actionListener = new MultiChoiceListener(viewHolder.itemsGrid, R.menu.items_context_menu, this);
        viewHolder.itemsGrid.setMultiChoiceModeListener(viewHolder.actionListener);
        return result;
    }

    /**
     * Holds references to the view elements
     */
    public static class SitesHubViews {
        /**
         * Null until the placeholder is first needed; after that the inflated view is reused and
         * the stub is no longer used.
         */
        private NoContentView noContentView;
        private ViewStub noContentStub;
        private BetterColumnsStickyGridView itemsGrid;
        private MultiChoiceListener actionListener;
    }

    /** {@inheritDoc} */
    @Override
    protected String getScreenTitle() {
        return getString(R.string.action_sites);
    }

    /**
     * A ViewStub can be inflated only once, so it is inflated the first time VISIBLE is requested,
     * and later calls only toggle the inflated view. If GONE is requested before the placeholder
     * was ever shown, nothing happens.
     */
    private void setNoContentVisibility(int visibility) {

        if (viewHolder.noContentView != null) {
            viewHolder.noContentView.setVisibility(visibility);
        }
        else if (visibility == View.VISIBLE) {
            viewHolder.noContentView = (NoContentView)viewHolder.noContentStub.inflate();
            // Tapping the placeholder starts the same add-site flow as the menu action.
            viewHolder.noContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddSiteDialog();
                }
            });
        }

    }

    private void refreshContent(){
        // Both lists are read on the calling thread; sites is dereferenced right away, so the
        // service must not return null.
        List<SiteSettings> sites = ServiceLocator.getSyncService().getSites();
        List<ErrorDetails> errors = ServiceLocator.getSyncService().getErrorDetails(6);

        // For example, with zero sites the grid becomes GONE and the placeholder VISIBLE, and no
        // adapter work is done.
        boolean hasSites = sites.size() > 0;

        viewHolder.itemsGrid.setVisibility(hasSites ? View.VISIBLE : View.GONE);
        setNoContentVisibility(hasSites ? View.GONE : View.VISIBLE);

        if (hasSites)
        {
            BetterColumnsStickyGridView grid = viewHolder.itemsGrid;
            // The sticky grid returns its wrapper rather than the adapter passed to setAdapter.
            // Null therefore means no adapter has been set yet; otherwise the wrapped
            // HomeListAdapter is reused and given the fresh lists.
            com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper curAdapter = (com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper)grid.getAdapter();
            if (curAdapter == null){
                adapter = new HomeListAdapter(sites, errors, getActivity(), getController());
                grid.setAdapter(adapter);
                // The same adapter object also handles item clicks.
                grid.setOnItemClickListener(adapter);
            }
            else {
                adapter = (HomeListAdapter)curAdapter.getWrappedAdapter();
                adapter.updateData(sites, errors);
            }
            // Reapplied on every refresh so that a newly created adapter matches the current sync
            // state.
            adapter.setLocked(syncing);
        }
    }

    @Override
    public void onDestroyViewCleanup() {
        // Closes any open selection mode when the view is torn down.
        if (viewHolder.actionListener != null) {
            viewHolder.actionListener.finishActionMode();
        }
    }

    @Override
    public boolean onActionItemSelected(final ActionMode actionMode, MenuItem menuItem,final long[] selectedIds) {
        // The plural message depends on how many ids are selected; choosing "no" only closes the
        // dialog. Returning true marks the action as handled.
        CustomAlertDialogWrapper.CustomAlertBuilder builder =  new CustomAlertDialogWrapper.CustomAlertBuilder(getActivity())
                .setTitleResId(R.string.remove_site_title)
                .setMessage(getResources().getQuantityString(R.plurals.confirm_remove_sites, selectedIds.length))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeSites(actionMode, selectedIds);
                    }
                })
                .setNegativeButton(R.string.no, null);

        builder.show();
        return true;
    }

    private void removeSites(final ActionMode actionMode, final long[] selectedIds){

        BusyTaskDialog.TaskCallback taskCallback = new BusyTaskDialog.TaskCallback() {
            @Override
            public void runInBackground() {
                // Each selected id is used as an adapter position by casting it to int. Only
                // entries that are SiteSettings are removed; any other entry, such as a header, is
                // skipped.
                for (long id : selectedIds){
                    Object item = adapter.getItem((int) id);
                    if (item != null && item instanceof SiteSettings) {
                        SiteSettings site = (SiteSettings) item;
                        ServiceLocator.getSyncService().removeSite(site.getId());
                    }
                }
            }

            @Override
            public void onSuccess() {
                // On success the grid is reloaded and selection mode is closed.
                refreshContent();
                actionMode.finish();
            }

            @Override
            public void onError(DataManagerException e) {
                // The grid is reloaded even after an error so it matches what the service now
                // holds; selection mode stays open and the error message is shown.
                refreshContent();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {}
        };
        // The progress text is pluralised by the number of selected ids.
        String message = getResources().getQuantityString(R.plurals.removing_sites, selectedIds.length);
        BusyTaskDialog.showProgress(getActivity(), taskCallback, message);
    }
}
