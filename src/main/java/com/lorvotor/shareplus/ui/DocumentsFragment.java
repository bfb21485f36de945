/*
 * Shows the documents grid fed by an ItemsCursorLoader and lets the user add or remove document
 * sources. The options submenu lists every registered source, followed by a OneDrive for Business
 * entry. A selection is matched first by title to the OneDrive controller, then by id to the
 * source catalog, and otherwise goes to the base class. In multi-select mode, a confirmed action
 * removes each selected source on a progress task: keys accepted by SpIdentifiers.isSpKey go
 * through a delete command, and all others go through the file provider authorizer. The loader
 * observer is unregistered and the OneDrive controller cancelled in onStopped.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.config.ConfigHolder;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceRegistry;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.ProgressTaskRunner;
import com.lorvotor.fileprovider.core.ProviderFilter;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.loader.ItemsCursorLoader;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.DeleteOneDriveForBusinessCommand;
import com.lorvotor.shareplus.ui.model.OneDriveController;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.shareplus.ui.util.SelectionCallback;
import com.lorvotor.utils.SpIdentifiers;

import java.util.List;

public final class DocumentsFragment extends GridContentFragment implements SelectionCallback {
    private final OneDriveController oneDriveHelper = new OneDriveController();
    /**
     * Read once at construction. When disabled, no source entries are added to the menu and the
     * empty-state text switches to the fp_ strings.
     */
    private final ProviderFilter fileProviderSettings = ConfigHolder.getInstance().getFileConfig();
    /**
     * Captured once. Submenu item ids and orders are positions in this list, so
     * handleSourceSelected relies on it being the same list the menu was built from.
     */
    private final List<SourceInfo> sources = FileProviderRegistry.getInstance().getCatalog().getSources();

    private ItemsCursorLoader loader;
    private DocumentListAdapter listAdapter;

    public DocumentsFragment() {
        super("Documents", true);
    }

    @Override
    public void onCreateMenuItems(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.documents_hub, menu);

        // The first item of documents_hub holds the submenu that receives the dynamic entries.
        MenuItem item = menu.getItem(0);
        SubMenu sm = item.getSubMenu();

        // The OneDrive entry takes the next free id. With three sources, the sources get ids 0, 1
        // and 2 and OneDrive gets 3; with the file provider disabled, OneDrive gets 0.
        int number = this.addSourceMenuItems(sm);
        addOneDriveMenuItem(sm, number);
    }

    private int addSourceMenuItems(SubMenu sm) {
        int number = 0;

        if (this.fileProviderSettings.isEnabled()) {
            for (SourceInfo source : this.sources) {
                // Id and order are both the source's position in sources, which lets the selection
                // handler index the list directly.
                sm.add(Menu.NONE, number, number, source.getName()).setIcon(source.getIconResId());
                number++;
            }
        }

        return number;
    }

    private void addOneDriveMenuItem(SubMenu sm, int number) {
        sm.add(Menu.NONE, number, number, R.string.onedrive_for_business).setIcon(R.drawable.fp_onedrive);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_fp_source) {
            return super.onOptionsItemSelected(item);
        }

        // Checked before the id range test because, with the file provider disabled, the OneDrive
        // entry has id 0 and would otherwise fall inside the source range whenever sources is
        // non-empty.
        boolean executed = this.handleOneDriveSelected(item);

        if (executed) {
            return true;
        }
        // Only submenu source entries carry ids 0..n-1; anything else goes to the base class.
        int id = item.getItemId();
        return (id >= 0 && id < this.sources.size()) ? this.handleSourceSelected(item) : super.onOptionsItemSelected(item);
    }

    private boolean handleSourceSelected(MenuItem item) {
        // Order equals the list position set in addSourceMenuItems, so this picks the matching
        // SourceInfo.
        int order = item.getOrder();
        SourceInfo source = this.sources.get(order);
        this.openSource(source.getId());
        return true;
    }

    private boolean handleOneDriveSelected(MenuItem item) {
        boolean executed = false;
        // Matched by its localized title because its id depends on how many source entries came
        // before it.
        if (item.getTitle().equals(this.getString(R.string.onedrive_for_business))) {
            // The host activity is cast to NavigationActivity before the controller attaches and
            // starts connecting.
            this.oneDriveHelper.attach((NavigationActivity) this.getActivity());
            this.oneDriveHelper.connect();
            executed = true;
        }
        return executed;
    }

    @Override
    protected String getScreenTitle() {
        return this.getString(R.string.action_documents);
    }

    @Override
    protected Loader<CursorPair> createLoader() {
        DataManager syncService = ServiceLocator.getSyncService();
        SourceRegistry fpCatalog = FileProviderRegistry.getInstance().getCatalog();
        // Kept so onStopped can unregister the loader's observer.
        this.loader = new ItemsCursorLoader(this.getActivity(), syncService, fpCatalog, ApiRegistry.getInstance().getHelper(),
                AppServices.getInstance().getAccountManager());
        return this.loader;
    }

    @Override
    protected void onStopped() {
        super.onStopped();

        // Null when createLoader has not run yet.
        if (this.loader != null) {
            this.loader.unregisterObserver();
        }

        // Stops any OneDrive connect begun from the menu in handleOneDriveSelected.
        this.oneDriveHelper.cancel();
    }

    @Override
    protected HeaderCursorAdapter createAdapter() {
        // Kept in a field because onContentReady registers it as the item click listener and
        // setActive toggles its selection mode.
        this.listAdapter = new DocumentListAdapter(this.getActivity(), this.getController(), CommandRegistry.getInstance());
        return this.listAdapter;
    }

    @Override
    protected String getEmptyMessage() {
        int resId = !this.fileProviderSettings.isEnabled() ? R.string.fp_no_documents_text : R.string.no_documents_text;
        return this.getResources().getString(resId);
    }

    @Override
    protected String getEmptyTitle() {
        int resId = !this.fileProviderSettings.isEnabled() ? R.string.fp_no_documents_title : R.string.no_documents_title;
        return this.getResources().getString(resId);
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ic_error_nodocument;
    }

    @Override
    protected boolean showsActionButton() {
        return false;
    }

    @Override
    protected void onContentReady() {
        // Registers this fragment as the SelectionCallback, so actions on selected rows arrive in
        // onActionItemSelected.
        this.enableMultiSelect(this);
        this.setItemClickListener(this.listAdapter);
    }

    private <TActivity extends Activity & ActivityResultRegistry> void openSource(String sourceId) {
        FragmentActivity activity = this.getActivity();

        // Does nothing when the fragment is detached or when the host does not implement
        // ActivityResultRegistry, which the type bound of addSourceFromActivity requires.
        if (activity != null) {
            if (activity instanceof ActivityResultRegistry) {
                try {
                    FileProviderRegistry.getInstance().getAuthorizer().addSourceFromActivity(sourceId, (TActivity) activity);
                }
                catch (FPProviderNotFoundException e) {
                    CoreRegistry.getInstance().getUiHandler().showError(this.getActivity(), e, null);
                }
            }
        }
    }

    // #region SelectionCallback

    @Override
    public boolean onActionItemSelected(final ActionMode actionMode, MenuItem item, final long[] ids) {
        // Every action item leads to the same removal confirmation. The message uses the plural
        // form for ids.length, and sources are removed only when the user answers yes.
        new CustomAlertDialogWrapper.CustomAlertBuilder(getActivity())
            .setTitleResId(R.string.fp_remove_source_title)
            .setMessage(this.getResources().getQuantityString(R.plurals.fp_confirm_remove_sources, ids.length))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DocumentsFragment.this.removeSources(actionMode, ids);
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();

        return true;
    }

    private void removeSources(final ActionMode actionMode, final long[] ids) {
        // onSuccess ends the action mode, and onError shows the error and then ends it. Cancelling
        // leaves the action mode open.
        ProgressTaskRunner.ProgressTaskCallback callback = new ProgressTaskRunner.ProgressTaskCallback() {
            @Override
            public void onSuccess() {
                actionMode.finish();
            }

            @Override
            public void onRun() throws FPProviderNotFoundException {
                for (long id : ids) {
                    // Each selected id is used as a cursor position. Rows that are null or lack a
                    // sourceId column are skipped without error.
                    Cursor c = DocumentsFragment.this.getCursorAt((int) id);
                    boolean keyColumnPresent = c != null && c.getColumnIndex("sourceId") != -1;
                    if (keyColumnPresent) {
                        String sourceKey = c.getString(c.getColumnIndex("sourceId"));
                        // Matching keys are deleted through the command system, with the key as
                        // the path. Every other key is removed through the authorizer, whose
                        // FPProviderNotFoundException propagates out of onRun.
                        if (SpIdentifiers.isSpKey(sourceKey)) {
                            // The source is a OneDrive for Business, use the corresponding command
                            DeleteOneDriveForBusinessCommand cmd =
                                    (DeleteOneDriveForBusinessCommand) DocumentsFragment.this.createComponent(CommandType.DeleteOneDriveForBusiness);
                            cmd.setPath(sourceKey);
                            DocumentsFragment.this.executeCommand(cmd);
                        }
                        else {
                            FileProviderRegistry.getInstance().getAuthorizer().removeSource(sourceKey);
                        }
                    }
                }
            }

            @Override
            public void onError(FPException exception) {
                CoreRegistry.getInstance().getUiHandler().showError(DocumentsFragment.this.getActivity(), exception, null);
                actionMode.finish();
            }

            @Override
            public void onCancel2() {
            }
        };

        // The progress text is pluralized for the number of selected ids.
        ProgressTaskRunner.run(this.getActivity(), callback,
                this.getResources().getQuantityString(R.plurals.fp_removing_sources, ids.length));
    }

    // #end region

    @Override
    public void setActive(boolean value) {
        // Requires createAdapter to have run first, since listAdapter is null until then.
        this.listAdapter.setSelectionMode(value);
    }
}
