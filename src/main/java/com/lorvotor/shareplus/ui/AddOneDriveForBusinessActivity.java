/*
 * Lets the user pick a source and add an account through an OneDriveAddModel, closing itself once
 * the account is added. initialize builds the model and the list of sources. Picking a source
 * starts addAccount with this activity as callback: onSuccess finishes it and onError shows an
 * alert. Activity results are forwarded to the model, and the model is disposed when the activity
 * is destroyed.
 */
package com.lorvotor.shareplus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.ui.model.OneDriveAddModel;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.ui.BaseActivity;

/**
 * Add SharePoint OneDrive for Business activity.
 */
public final class AddOneDriveForBusinessActivity extends BaseActivity implements
                                                                      SourceSelectionAdapter.OnSourceSelectedListener,
                                                                      OneDriveAddModel.Callback,
                                                                      ActivityResultRegistry {

    // -----------------------------------------------------
    // INHERITED METHODS
    // -----------------------------------------------------

    // BaseActivity
    @Override
    protected void initialize(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_one_drive_for_business);

        // The model is built with this activity passed twice. It must exist before any menu
        // action, activity result or destroy, since each of these uses it without a null check.
        this.oneDriveModel = ApiRegistry.getInstance().getModel().create(this, this);

        // The adapter gets this activity as its selection listener and also handles the list's
        // item clicks.
        SourceSelectionAdapter adapter = new SourceSelectionAdapter(this, this);

        ListView listView = (ListView) findViewById(R.id.add_office365_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_one_drive_for_business, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cancel and refresh are handled here; other items go to the base class, whose answer
        // is returned.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.cancel) {
            cancel();
        } else if (id == R.id.refresh) {
            refresh();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The model sees the result before the base class does.
        this.oneDriveModel.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The model is disposed before the base class tears the activity down.
        this.oneDriveModel.dispose();
        super.onDestroy();
    }

    // -----------------------------------------------------
    // PRIVATE METHODS
    // -----------------------------------------------------

    private void cancel() {
        finish();
    }

    private void refresh() {
        // The callback ignores both outcomes, so unlike picking a source, a refresh neither closes
        // the activity nor shows an error.
        this.oneDriveModel.addAccount(new OneDriveAddModel.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(FPException e) {
            }
        });
    }

    // -----------------------------------------------------
    // INTERFACE IMPLEMENTATIONS
    // -----------------------------------------------------

    @Override
    public void onSuccess() {
        // Once the account is added, the activity closes.
        finish();
    }

    @Override
    public void onError(FPException e) {
        // Shows the exception's localized message with an OK button, as a generic error.
        Dialogs.showErrorAlert(this, e.getLocalizedMessage(), android.R.string.ok, ErrorType.GENERIC_ERROR, null, e);
    }

    @Override
    public void onOffice365Selected() {
        // With this activity as callback, success closes the screen and failure shows the alert.
        this.oneDriveModel.addAccount(this);
    }

    // Results reach the model through onActivityResult, so the registry keeps no listener.
    @Override
    public void addListener(ActivityResultListener listener) {
    }

    /**
     * addListener stores nothing, so there is nothing to remove.
     */
    @Override
    public void removeListener(ActivityResultListener listener) {
    }

    // -----------------------------------------------------
    // ATTRIBUTES
    // -----------------------------------------------------

    private OneDriveAddModel oneDriveModel;
}
