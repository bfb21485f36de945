/*
 * Builds the username and password form for a login dialog. The username is prefilled from
 * account.getKind(), and the field is shown only for a non-null account that is not hidden.
 * Otherwise the username row is removed and the password field takes focus. Reading either value
 * hides the soft keyboard first.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ItemFields;

public class CredentialsView {
    private View view;
    private EditText usernameField;
    private EditText passwordField;
    private InputMethodManager inputMethodManager;

    public CredentialsView(Context ctx, ItemFields account) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent; the dialog attaches it later through setView.
        view = inflater.inflate(R.layout.access_dialog, null);
        usernameField = (EditText) view.findViewById(R.id.access_username_text);
        passwordField = (EditText) view.findViewById(R.id.access_password_text);

        inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null account gives an empty username and, by the next check, a hidden username row.
        boolean canCheckAkind = account != null;
        usernameField.setText(canCheckAkind ? account.getKind() : "");

        // Only a non-null, non-hidden account keeps the username field; every other case falls to
        // the password-only branch.
        boolean isAchoice = canCheckAkind && !account.isHidden();
        if (isAchoice) {
            usernameField.requestFocus();
            inputMethodManager.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
        } else {
            view.findViewById(R.id.access_username_title).setVisibility(View.GONE);
            usernameField.setVisibility(View.GONE);

            passwordField.requestFocus();
            inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public final View getView() {
        return this.view;
    }

    public final String getUsername() {
        // Hides the keyboard as a side effect, so reading the values also dismisses input.
        hideKeyboard();
        return this.usernameField.getText().toString();
    }

    public final String getPassword() {
        hideKeyboard();
        return this.passwordField.getText().toString();
    }

    private void hideKeyboard() {
        this.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
