/*
 * Shows a credentials form from CredentialsView inside a CustomAlertDialog and hands the entered
 * username and password to a LoginCallback when Login is pressed. Callers create it with
 * newInstance, then set the callback and an optional cancel listener before showing it. An
 * instance without a callback closes itself in onCreate. showProgress and hideProgress forward to
 * the dialog, so they work only while it exists.
 */
package com.lorvotor.shareplus.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.ui.util.CustomAlertDialog;

public final class LoginDialogFragment extends DialogFragment {
    public interface LoginCallback {
        void onCredentials(String username, String password);
    }

    /**
     * Values are held in fields only. A fragment re-created by the framework starts without them
     * and closes itself.
     */
    public static LoginDialogFragment newInstance(ItemFields account, int titleId, int logoId, String message, boolean cancellable) {
        LoginDialogFragment f = new LoginDialogFragment();
        f.account = account;
        f.titleId = titleId;
        f.logoId = logoId;
        f.message = message;
        f.cancellable = cancellable;
        return f;
    }

    private ItemFields account;
    private String message;
    private int logoId;
    private int titleId;
    private boolean cancellable;
    private LoginCallback callback;
    private DialogInterface.OnCancelListener cancelListener;

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework: there is no callback to hand the credentials to.
        if (callback == null) {
            setShowsDialog(false);
            // Turning off showsDialog first keeps onCreateDialog from running with the lost
            // fields.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();

        CredentialsView creds = new CredentialsView(ctx, account);

        CustomAlertDialog dialog = new CustomAlertDialog(ctx, false, true);
        dialog.setTitle(titleId);
        dialog.setIcon(logoId);
        // The message is read as HTML, so "<b>x</b>" appears bold.
        dialog.setMessage(Html.fromHtml(message));
        dialog.setView(creds.getView());
        dialog.setButton(Dialog.BUTTON_POSITIVE, ctx.getString(R.string.login), createLoginClickListener(dialog, creds));
        dialog.setButtonListenerEnabled(!this.cancellable);

        // Asks for the keyboard to be visible when the window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    private DialogInterface.OnClickListener createLoginClickListener(final CustomAlertDialog dialog, final CredentialsView creds) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback is non-null here because an instance without one dismisses itself
                // in onCreate. The username is read before the password, and both reads hide the
                // keyboard.
                callback.onCredentials(creds.getUsername(), creds.getPassword());
            }
        };
    }

    public void showProgress() {
        // The cast holds because onCreateDialog builds a CustomAlertDialog; getDialog has no
        // dialog once it is dismissed.
        CustomAlertDialog loginDlg = (CustomAlertDialog) getDialog();
        loginDlg.showProgress();
    }

    public void hideProgress() {
        CustomAlertDialog loginDlg = (CustomAlertDialog) getDialog();
        loginDlg.hideProgress();
    }
}
