/*
 * Implements the source service by passing address conversion and checks to the path converter and
 * validator, storing credentials in the item store, and registering sources in the source
 * repository. A connection test first stores the password with the source's credentials. It then
 * shows a cancelable progress dialog, checks reachability in an SmbAsyncTask and relays the
 * outcome to the caller's callback. Saving wraps the caller's callback so that a successful test
 * is followed by registering the source before success is reported.
 */
package com.lorvotor.fileprovider.core.smb.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.core.ItemStore;
import com.lorvotor.fileprovider.core.ProgressView;
import com.lorvotor.fileprovider.core.smb.SmbAsyncTask;
import com.lorvotor.fileprovider.core.smb.SmbPathConverter;
import com.lorvotor.fileprovider.core.smb.SmbSource;
import com.lorvotor.fileprovider.core.smb.SourceRepository;
import com.lorvotor.fileprovider.core.smb.SmbSourceValidator;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ItemFields;

/**
 * Default implementation.
 */
public final class SmbSourceServiceImpl implements SmbSourceService {

    private final ItemStore sourceRepository;
    private final SmbSourceValidator addressChecker;
    private final ProgressView progressDialogs;
    private final SourceRepository sourceManager;
    private final SmbPathConverter addressFormatter;

    public SmbSourceServiceImpl(
            ItemStore sourceRepository,
            SmbSourceValidator addressChecker,
            ProgressView progressDialogs,
            SourceRepository sourceManager,
            SmbPathConverter addressFormatter) {

        this.sourceRepository = sourceRepository;
        this.addressChecker = addressChecker;
        this.progressDialogs = progressDialogs;
        this.sourceManager = sourceManager;
        this.addressFormatter = addressFormatter;
    }

    @Override
    public boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    @Override
    public boolean isValidAddress(String text) {
        boolean result = false;
        // Null input returns false. Otherwise the text is converted to an SMB URL first, and a
        // result ending in "://" with nothing after it is rejected.
        if(text != null) {
            text = toSmbUrl(text);
            // The && short-circuits, so the validator sees only text that is non-blank and does
            // not end in "://".
            result = !isBlank(text) &&
                     !(text.trim().endsWith("://")) &&
                     addressChecker.isValidUrl(text);
        }
        return result;
    }

    @Override
    public String normalizeAddress(String address) {
        return addressFormatter.toWindowsPath(address);
    }

    @Override
    public String toSmbUrl(String address) {
        return addressFormatter.toSmbUrl(address);
    }

    private boolean isBlank(String text) {
        // Blank means empty or made only of whitespace; for example, a string of spaces and a tab
        // has a trimmed length of 0.
        return TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0;
    }

    @Override
    public void testConnection(final SmbSource source, String password, final SourceCallback callback)
            throws FPGenericException {

        // store the entered password with the credentials before connecting
        ItemFields credentials = source.getCredentials();
        // Credentials are stored before the test runs, whatever the test's outcome. A storage
        // failure throws FPGenericException before any dialog or task starts.
        if(credentials != null) {
            saveItem(credentials, password);
        }

        final SmbAsyncTask<Void, Void, Boolean> connTask = new SmbAsyncTask<Void, Void, Boolean>() {            
            @Override
            protected Boolean doRequest(Void... params)
                    throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {

                return addressChecker.checkReachable(source);
            }
            @Override
            protected void onResult(Boolean result) {
                callback.onSuccess();
            }
            @Override
            protected void onError(FPException error) {
                callback.onError(error);
            }
            @Override
            protected void onAuthNeeded(FPAuthenticationNeededException authEx) {
                callback.onAuthNeeded(authEx);
            }
            @Override
            protected void onFinished() {
                // Dismissal is left to the task's finish hook rather than to each result handler.
                SmbSourceServiceImpl.this.progressDialogs.dismiss();
            }
        };

        // The dialog is shown before the task starts. Cancelling the dialog cancels the task with
        // interruption allowed.
        progressDialogs.show(R.string.testing_connection, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                connTask.cancel(true);
            }
        });
        connTask.execute();
    }

    @Override
    public void saveSource(final SmbSource source, String password, final SourceCallback callback)
            throws FPGenericException {

        // Wraps the caller's callback. Errors and authentication requests pass straight through,
        // but success first registers the source. A registration failure, such as a source that
        // already exists, is reported through onError instead of success.
        SourceCallback clb = new SourceCallback() {
            @Override
            public void onSuccess() {
                try {
                    addSourceToManager(source);
                    callback.onSuccess();
                }
                catch (FPException error) {
                    callback.onError(error);
                }
            }

            @Override
            public void onError(FPException error) {
                callback.onError(error);
            }

            @Override
            public void onAuthNeeded(FPAuthenticationNeededException authEx) {
                callback.onAuthNeeded(authEx);
            }
        };

        // register the source only after the connection test succeeds
        testConnection(source, password, clb);
    }

    private void saveItem(ItemFields item, String password)
            throws FPGenericException {
        // A positive sort order marks credentials that are already stored, so they are updated.
        // Zero or a negative value is treated as new, so they are inserted.
        if(item.getSortOrder() > 0) {
            sourceRepository.updateItem(item, password);
        }
        else {
            sourceRepository.insertItem(item, password);
        }
    }

    private void addSourceToManager(SmbSource source) throws FPSourceAlreadyExistsException {
        ItemFields credentials = source.getCredentials();
        if(credentials != null) {
            // The stored credentials record is deleted by its sort order before registration. The
            // same credentials object is then handed to the source repository along with the title
            // and host.
            sourceRepository.deleteItem(credentials.getSortOrder());
        }
        sourceManager.addSource(source.getTitle(), source.getHost(), credentials);
    }
}
