/*
 * Base activity for the Dropbox account screens. It reads the desired user id and extra user ids
 * from its launch intent and holds a presenter from DropboxRegistry. It implements AuthListener by
 * mapping each presenter callback to UI. onAuthStarted shows a progress dialog. The success paths
 * dismiss that dialog and finish the activity. Errors dismiss it and show an error dialog whose OK
 * button finishes the activity. The progressDialog field is the state shared between these
 * callbacks.
 */
package com.lorvotor.fileprovider.core.dropbox.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.dropbox.DropboxRegistry;
import com.lorvotor.fileprovider.core.dropbox.ui.auth.DropboxAuthPresenter;
import com.lorvotor.fileprovider.core.dropbox.ui.auth.DropboxAuthPresenter.AuthListener;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.ui.BaseActivity;

import java.util.Arrays;

public abstract class DropboxAuthBaseActivity extends BaseActivity
        implements AuthListener {

    /**
     * Fetched from CoreRegistry when the instance is constructed, before any lifecycle callback
     * runs.
     */
    private ErrorDisplay errorDialogs = CoreRegistry.getInstance().getUiHandler();

    /**
     * Subclasses call this presenter to start the flow and pass themselves as its AuthListener.
     */
    protected DropboxAuthPresenter authPresenter =
        DropboxRegistry.getInstance().getDropboxUi().getPresenter();

    private ProgressDialog progressDialog;

    /**
     * The extra is read as Object[] and copied into a new String[], so callers always get a
     * String[]; the result is null when the extra is absent.
     */
    protected final String[] getExtraUIds() {
        Object[] extras = (Object[]) getExtra("ExtraUIds");
        return extras == null? null : Arrays.copyOf(extras, extras.length, String[].class);
    }

    protected final String getDesiredUId() {
        return (String) getExtra("DesiredUId");
    }

    /**
     * Returns null if there is no intent, the intent has no extras, or the key is absent.
     */
    private Object getExtra(String key) {
        Object ret = null;
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle args = intent.getExtras();
            if (args != null) {
                ret = args.get(key);
            }
        }
        return ret;
    }

    @Override
    public void onAuthCancelled() {
        final Activity self = this;
        self.finish();
    }

    @Override
    public void onAuthSucceeded() {
        final Activity self = this;
        // Returns the launch intent as result data, so the caller gets its own extras back
        // alongside RESULT_OK.
        self.setResult(Activity.RESULT_OK, self.getIntent());
        dismissProgressDialog();
        self.finish();
    }

    @Override
    public void onAuthError(FPException e) {
        showError(e);
    }

    @Override
    public void onAuthStarted() {
        showProgressDialog();
    }

    @Override
    public void onSourceAdded() {
        final Activity self = this;
        dismissProgressDialog();
        self.finish();
    }

    @Override
    public void onSourceError(FPException e) {
        showError(e);
    }

    private void showProgressDialog() {
        final Activity self = this;

        progressDialog = new ProgressDialog(self, R.style.DialogStyle);
        // Not cancellable: it stays up until showError, or the success path before finish(),
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(self.getString(R.string.fp_dropbox_adding_account));
        progressDialog.show();
    }

    /**
     * The field is null only before the first showProgressDialog; after a dismiss it still points
     * at the old dialog.
     */
    private void dismissProgressDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showError(FPException cause) {
        // The progress dialog goes first so the error dialog is not left under it; the activity
        // finishes only when the user presses OK.
        dismissProgressDialog();
        final ClickAction action = new ClickAction(){

            @Override
            protected void onAction() {
                final Activity self = DropboxAuthBaseActivity.this;
                self.finish();
            }
        };

        errorDialogs.showError(this, cause, android.R.string.ok, action, false);
    }
}
