/*
 * Drives the screen for editing one list item. It shows a loading view, then waits for the
 * ItemListModel to report through the ItemListListener callbacks, and finally builds one row per
 * model field into a scroll layout. Subclasses read their arguments, set up views and report
 * pending edits. The protected model is never assigned here, so a subclass must set it before
 * onCreateView ends. Back, exit and save paths end in finishEditing, which closes the model
 * session only when loading succeeded. The loadFailed flag, set by onFatalError, keeps a failed
 * load from being treated as local unsaved work.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.model.ItemListModel;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.ui.util.NintexBannerView;
import com.lorvotor.utils.ResourceStrings;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

/** Base fragment handling the View layer of item editing.
 *
 */
public abstract class EditItemDetailFragment extends Fragment
        implements DialogResultListener, ItemListModel.ItemListListener {

    /**
     * Last dialog shown through onDialogResult; it is dismissed before the next one is shown, so
     * only one from that path stays open.
     */
    private DialogFragment currentDialog;

    /**
     * Created by onRefreshStart and dismissed by onEmpty, onError or cancelling; null until the
     * first refresh starts, hence the null checks.
     */
    private ProgressDialog progressDialog;

    protected ItemListModel model;

    private FieldCellAdapter adapter;

    private EditItemViews views;

    /** flag indicating model load failed */
    private boolean loadFailed = false;

    protected EditItemDetailFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before inflating and before setupViews, so subclasses can prepare
        // state that setupViews relies on.
        readArguments(savedInstanceState);
        final View result = inflater.inflate(R.layout.edit_item_detail_list, container, false);
        // Tapping the action bar's custom view takes the same path as the back button.
        getActivity().getActionBar().getCustomView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleBackPress();
            }
        });
        this.setHasOptionsMenu(true);

        views = new EditItemViews();
        views.scrollView = (ScrollView) result.findViewById(R.id.edit_item_scrollview);
        views.contentLayout = (LinearLayout) result.findViewById(R.id.scroll_layout);
        views.asyncView = (AsyncOperationView) result.findViewById(R.id.async_view);
        // The content stays hidden behind the loading indicator until onRefreshEnd fills and
        // reveals it.
        views.scrollView.setVisibility(View.GONE);
        views.bannerView = (NintexBannerView) result.findViewById(R.id.nintex_banner);
        views.asyncView.showLoading();
        setupViews();
        // Needs model to be non-null here; a subclass must assign it in readArguments or
        // setupViews.
        model.setResources(getResources());
       
        return result;
    }

    protected final void handleBackPress() {
        // With edits pending or a modified model, control goes to model.onStart instead of
        // closing; after a failed load these checks are skipped and the editor finishes directly.
        if (!loadFailed && (hasPendingEdits() || model.isModified())) {
            model.onStart();
        } else {
            finishEditing();
        }
    }

    /**
     * Ends the hosting activity, not just this fragment, so each exit path closes the whole
     * screen.
     */
    private void finishEditing() {
        // endSession is skipped when the model never loaded.
        if (!loadFailed) {
            model.endSession();
        }
        getActivity().finish();
    }

    protected abstract void setupViews();

    protected abstract void readArguments(Bundle state);

    protected abstract boolean hasPendingEdits();

    /**
     * Returns true only when it finished immediately; when the unsaved-changes dialog is shown it
     * returns false, and finishing then waits for the exit button.
     */
    public final boolean confirmExit() {
        boolean result = false;
        // Local-only items prompt even without edits, unless loading failed.
        if (model.isModified() || (model.isLocalOnly() && !loadFailed)) {
            CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(getActivity());
            builder.setTitleResId(R.string.edit_unsave_changes_dialog_title);
            builder.setIconResId(R.drawable.ic_error_general_small);
            builder.setMessageResId(R.string.edit_unsave_changes_dialog_msg);
            // The continue-editing button gets no listener, so choosing it leaves the editor open.
            builder.setPositiveButton(R.string.edit_unsave_changes_dialog_continue_editing, null);
            builder.setNegativeButton(R.string.edit_unsave_changes_dialog_exit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishEditing();

                }
            });
            builder.show();
        } else {
            finishEditing();
            result = true;
        }
        return result;
    }

    private FieldCellAdapter createAdapter() {
        // Items are refreshed before the adapter is built from them, so the rows reflect the
        // current model.
        model.refreshItems();
        return new FieldCellAdapter(model.getItems(), getActivity(), model, this);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        views = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharePlusApplication.getUtilsManager().sendScreenView("EditItem");
    }

    @Override
    public final void onEmpty() {
        if (progressDialog != null)
            progressDialog.dismiss();
        Dialogs.showToast(getActivity(), R.string.item_saved_toast, new Object[0]);
        finishEditing();
    }

    @Override
    public final void onError(DataManagerException ex) {
    	if (progressDialog != null)
    		progressDialog.dismiss();
        
        Dialogs.showError(getActivity(), ex, null);
    }

    @Override
    public final void onRefreshStart() {
        // getActivity returns null once the fragment is detached, so the dialog is only built
        // while attached.
        Context context = getActivity();
        if(context != null) {
            
            progressDialog = new ProgressDialog(getActivity());
            String msg = context.getString(R.string.updating_in_progress);
            progressDialog.setMessage(msg);
            // Cancelling only dismisses the dialog; nothing here stops the refresh itself.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
        }
    }

    @Override
    public final void onFatalError(DataManagerException ex) {
        // Set first so later back and exit handling skips saving and endSession.
        loadFailed = true;
        if(ex == null) {
            views.asyncView.showErrorMessage(getString(R.string.item_unreachable_error), false);
        }
        else {
            views.asyncView.showException(ex, null);
        }
    }

    @Override
    public final void onRefreshEnd() {
        Activity context = getActivity();
        // Skipped when detached, since the rows are built with the activity as context.
        if(context != null) {
            views.asyncView.hide();
            adapter = createAdapter();
            int itemCount = adapter.getCount();
            views.scrollView.setVisibility(View.VISIBLE);
            views.asyncView.setVisibility(View.GONE);
            // Every row is inflated eagerly with no recycled view and no parent, then appended;
            // for example, 6 fields give 6 child views in the layout.
            for(int i = 0; i < itemCount; i++) {
                View v = adapter.getView(i, null, null);
                views.contentLayout.addView(v);
            }

            context.invalidateOptionsMenu();
            showBanner();
        }
    }

    private void showBanner() {
        // The banner appears only for lists the model flags through isNintexList; otherwise it
        // keeps its layout visibility.
        if(model.isNintexList()) {
            CommandContext commandContext = new CommandContext(null, getActivity());
            views.bannerView.setupBannerAction(commandContext);
            views.bannerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDialogResult(DialogFragment dialog, String tag) {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        dialog.show(getFragmentManager(), tag);
        currentDialog = dialog;
    }

    @Override
    public final void onNamesLoaded(ArrayList<String> names) {
        Activity context = getActivity();
        if(context != null) {
            // Lists the required fields that are still empty, joined with commas; for example,
            // names [A, B] appear as "A, B" in the message.
            CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(context);
            builder.setTitleResId(R.string.edit_required_fields_empty_title);
            builder.setIconResId(R.drawable.ic_error_general_small);
            String msg = ResourceStrings.formatString(getResources(), R.string.edit_required_fields_empty_message,
                    new Object[]{StringUtils.join(names, ", ")});
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, null);

            builder.show();
        }
    }

    /**
     * Holder for the inflated views, filled in onCreateView and cleared in onDestroyView.
     */
    public static class EditItemViews {
        private LinearLayout contentLayout;
        private ScrollView scrollView;
        private AsyncOperationView asyncView;
        private NintexBannerView bannerView;
    }
}
