/*
 * Drives a credentials prompt inside a supplied view. The constructor finds the username and
 * password fields, then shows or hides the username row depending on whether the site's account is
 * visible, and focuses a field with the soft keyboard. submit runs an AsyncOperation that writes
 * the entered name and password to the sync service and, when shouldSync is set, also verifies
 * them. The AccessCallback hears onStarted, then onFinished, then onSucceeded or onFailed, except
 * that a retryable service failure only shows a toast.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;

public final class AccessPrompt {

    private EditText usernameField;
    private EditText passwordField;
    private View rootView;
    private SiteSettings account;
    private AccessCallback callback;
    private Context context;
    private String message;

    private boolean shouldSync;

    private boolean userKnown;

    private InputMethodManager inputMethodManager;

    public AccessPrompt(Context context, SiteSettings account, View rootView, AccessCallback callback) {
        this(context, account, rootView, callback, true, null);
    }

    /**
     * rootView must contain the access_username_text and access_password_text fields, because both
     * are used without null checks. A non-null message replaces the computed title.
     */
    public AccessPrompt(Context context, SiteSettings account, View rootView, AccessCallback callback, boolean shouldSync, String message) {
        this.rootView = rootView;
        this.account = account;
        this.callback = callback;

        this.usernameField = (EditText) this.rootView.findViewById(R.id.access_username_text);
        this.passwordField = (EditText) this.rootView.findViewById(R.id.access_password_text);
        this.context = context;
        this.message = message;
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // True only when an account exists and is not hidden; it decides both whether the username
        // row is shown and whether its text is written back on submit.
        userKnown = account.getAccount() != null && !account.getAccount().isHidden();

        if (userKnown) {

            if (account.getAccount() != null) {
                // Pre-fills the username field from the account's kind, so the user only edits what
                // differs.
                this.usernameField.setText(account.getAccount().getKind());
            }

            usernameField.requestFocus();
            inputMethodManager.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);


        } else {
            // With no visible account, the username title and field are removed from the layout
            // and typing starts in the password field.
            rootView.findViewById(R.id.access_username_title).setVisibility(View.GONE);
            usernameField.setVisibility(View.GONE);
            passwordField.requestFocus();
            inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
        }

        this.shouldSync = shouldSync;
    }

    /**
     * An explicit message wins. Otherwise a visible account gets the change-user-password text,
     * and a hidden or absent account gets change_password_message formatted with the account's
     * kind, or with an empty string.
     */
    public String getTitle() {
        return message != null
                ? message
                : account.getAccount() != null && !account.getAccount().isHidden()
                ? context.getResources().getString(R.string.change_user_password_message)
                : String.format(context.getResources().getString(R.string.change_password_message),
                        account.getAccount() != null ? account.getAccount().getKind() : "");
    }

    public int getLoginLabel() {
        return R.string.login;
    }

    /**
     * Hides the keyboard for the root view's window, then builds and starts a new task on each
     * call, so repeated submits run separate tasks.
     */
    public void submit() {
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        AsyncOperation<Void, Void, Void> task = createLoginTask();
        task.execute(new Void[0]);
    }

    private AsyncOperation<Void,Void,Void> createLoginTask() {
        return new AsyncOperation<Void,Void,Void>() {
            @Override
            public void onStarted() {
                callback.onStarted();
            }

            @Override
            protected Void runOperation(SyncMode cancelToken, Void... nothing) throws DataManagerException {

                ItemFields cache = account.getAccount();
                // The username is written back only when its field was shown; otherwise the
                // account's kind is left as it was.
                if (userKnown) {
                    cache.setKind(usernameField.getText().toString());
                }
                String password = passwordField.getText().toString();
                DataManager syncService = ServiceLocator.getSyncService();
                // The account is updated and stored back on the site settings before verification,
                // so the new password is kept even if verifyCredentials later throws.
                syncService.updateAccount(cache, password);
                account.setAccount(cache);
                if (shouldSync) {
                    syncService.verifyCredentials(account, cancelToken);
                    // After verification the account is marked validated by its sort order and
                    // hidden, so a later prompt on these settings hides the username row.
                    syncService.markAccountValidated(cache.getSortOrder());
                    cache.setHidden(true);
                }
                return null;
            }

            @Override
            protected void onSuccess(Void nothing) {
                callback.onFinished();
                callback.onSucceeded();
            }

            @Override
            protected void onFailure(DataManagerException error) {
                callback.onFinished();

                // A retryable ServiceException cause counts as bad credentials: only a toast
                // appears and onFailed is not called, leaving the prompt open for another try.
                if (error.getCause() != null && error.getCause() instanceof ServiceException && ((ServiceException) error.getCause()).isRetryable()) {
                    Dialogs.showToast(context, R.string.error_invalid_credentials);
                } else {
                    callback.onFailed(error);
                }
            }
        };
    }


    public interface AccessCallback {
        void onStarted();

        void onFailed(DataManagerException error);

        void onFinished();

        void onSucceeded();
    }
}
