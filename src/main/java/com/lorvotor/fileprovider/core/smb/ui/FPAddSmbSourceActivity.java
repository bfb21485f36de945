/*
 * Drives the form for adding an SMB share. initialize inflates the layout, wires validation to run
 * when the title and address fields lose focus, and obtains a source service from the locator's
 * factory. Done and Test Connection both validate, rebuild the smbSource field from the current
 * inputs and hand it, with the typed password, to the service, which reports back through a
 * callback. A successful save closes the screen and a successful test shows a confirmation dialog.
 * Errors show a dialog whose listener repeats the same action, and authentication failures show a
 * dialog styled by the error handler registry.
 */
package com.lorvotor.fileprovider.core.smb.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.fileprovider.core.smb.SmbSource;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.ui.AddServerActivity;

/**
 * Presents a form for creating new SMB share connection.
 * <p>
 * The user is prompted for:
 * <ul>
 *     <li>Friendly name of the connection.
 *     <li>Server uri.
 *     <li>Credentials: user name, domain, and password.
 * </ul>
 */
public final class FPAddSmbSourceActivity extends AddServerActivity {

    private EditText serverTitleField;
    private EditText serverAddressField;
    private EditText domainField;
    private EditText usernameField;
    private EditText passwordField;

    private SmbSourceService sourceService;
    private SmbSource smbSource;

    private ErrorDisplay errorDialogs;

    @Override
    protected void initialize(Bundle savedInstanceState) {

        setContentView(R.layout.fp_add_smb_server);

        serverTitleField = (EditText) findViewById(R.id.server_title_edit_text);
        serverAddressField = (EditText)findViewById(R.id.server_address_edit_text);
        domainField = (EditText)findViewById(R.id.account_domain_text);
        usernameField = (EditText)findViewById(R.id.account_username_text);
        passwordField = (EditText)findViewById(R.id.account_password_text);

        bindTitleFocusListener();
        bindAddressFocusListener();

        // The locator's service factory must already be set here; getServiceFactory otherwise
        // returns null and the createService call throws a NullPointerException.
        SmbServiceFactory srvFactory = SmbServiceLocator.getInstance().getServiceFactory();
        sourceService = srvFactory.createService(this);

        errorDialogs = CoreRegistry.getInstance().getUiHandler();
    }

    private void bindTitleFocusListener() {
        serverTitleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checking only on focus loss makes the error marker appear as the user leaves the
                // field, not on each keystroke.
                if(!hasFocus) validateTitle();
            }
        });
    }

    private void bindAddressFocusListener() {
        serverAddressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) validateAddress();
            }
        });
    }

    private void showFieldError(final EditText editText, int errorResId) {
        editText.setError(getString(errorResId));
    }

    /**
     * Returns true and clears any earlier error when the title has non-whitespace content;
     * otherwise marks the field. For example, a title of three spaces fails because the service
     * trims before checking.
     */
    protected boolean validateTitle() {
        boolean isValid = false;
        String title = serverTitleField.getText().toString();
        if(sourceService.isNotBlank(title)) {
            serverTitleField.setError(null);
            isValid = true;
        }
        else {
            showFieldError(serverTitleField, R.string.fp_add_smb_server_invalid_name);
        }
        return isValid;
    }

    protected boolean validateAddress() {
        boolean isValid = false;
        String address = serverAddressField.getText().toString();
        // The service checks the text after converting it to SMB URL form, not the raw text the
        // user typed.
        if(!sourceService.isValidAddress(address)) {
            showFieldError(serverAddressField, R.string.fp_add_smb_server_invalid_address);
        }
        else {
            // On success the field is rewritten with the normalized form. buildSmbSource later
            // reads that text back and converts it to an SMB URL again.
            String nAddress = sourceService.normalizeAddress(address);
            serverAddressField.setError(null);
            serverAddressField.setText(nAddress);
            isValid = true;
        }
        return isValid;
    }

    @Override
    protected void onCancel3() {
        finish();
    }

    @Override
    protected void onDone() {

        // The title is checked first so its error marker always shows. Because of the &&, the
        // address is validated, and rewritten, only when the title passes.
        boolean isValidInput = validateTitle();
        isValidInput = isValidInput && validateAddress();

        if(isValidInput) {
            buildSmbSource();
            String pass = passwordField.getText().toString();
            try {
                // Saving completes later through the callback. Only a synchronous
                // FPGenericException, raised when the credentials cannot be stored, reaches this
                // catch.
                sourceService.saveSource(smbSource, pass, createSaveCallback());
            }
            catch (FPGenericException ex) {
                showSaveError(ex);
            }
        }
        else {
            showInvalidInputDialog();
        }
    }

    @Override
    protected void onTestConnection() {

        // The title's result is ignored because a test needs only a valid address, but the check
        // still shows the title's error marker.
        validateTitle();
        if(validateAddress()) {
            buildSmbSource();
            String pass = passwordField.getText().toString();
            try {
                sourceService.testConnection(smbSource, pass, createTestCallback());
            }
            catch (FPGenericException ex) {
                showTestError(ex);
            }
        }
        else{
            showInvalidInputDialog();
        }
    }

    private void buildSmbSource() {

        String title = serverTitleField.getText().toString();
        String srvAddr = serverAddressField.getText().toString();
        srvAddr = sourceService.toSmbUrl(srvAddr);

        // This may be null when no credential fields are filled.
        ItemFields credentials = buildCredentials();

        // smbSource is replaced on each call. buildCredentials reads the previous instance, so it
        // has to run before this assignment.
        smbSource = new SmbSource(
                null, null, title, srvAddr, credentials);
    }

    private ItemFields buildCredentials() {
        ItemFields credentials = null;

        String domain = domainField.getText().toString();
        String username = usernameField.getText().toString();
        String pass = passwordField.getText().toString();

        // Credentials are created only if at least one of domain, user name or password is
        // entered. With all three empty the source carries null credentials, and the service
        // stores no password.
        if(!domain.isEmpty() || !username.isEmpty() || !pass.isEmpty()){
            // Reusing the previous source's credentials object keeps whatever sort order it
            // carries. saveItem uses that sort order to choose between updating and inserting on a
            // retried test or save.
            if(smbSource != null)
                credentials = smbSource.getCredentials();

            if(credentials == null)
                credentials = new ItemFields();

            // The domain goes into the path field and the user name into the kind field. The
            // password is not set here; it is passed separately to the service.
            credentials.setPath(domain);
            credentials.setKind(username);
            credentials.setHidden(false);
        }

        return credentials;
    }

    private SmbSourceService.SourceCallback createSaveCallback() {
        return new SmbSourceService.SourceCallback() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onError(FPException error) {
                showSaveError(error);
            }

            @Override
            public void onAuthNeeded(FPAuthenticationNeededException authEx) {
                showAuthError(authEx);
            }
        };
    }

    private SmbSourceService.SourceCallback createTestCallback() {
        return new SmbSourceService.SourceCallback() {
            @Override
            public void onSuccess() {
                showTestSuccessDialog();
            }

            @Override
            public void onError(FPException error) {
                showTestError(error);
            }

            @Override
            public void onAuthNeeded(FPAuthenticationNeededException authEx) {
                showAuthError(authEx);
            }
        };
    }

    private void showSaveError(FPException error) {
        // The listener calls onDone, so acting on the dialog repeats the whole save, including
        // validation and rebuilding the source.
        errorDialogs.showError(this, error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDone();
            }
        });
    }

    private void showTestError(FPException error) {
        // The listener calls onTestConnection, so acting on the dialog re-validates and reruns the
        // test.
        errorDialogs.showError(this, error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onTestConnection();
            }
        });
    }

    private void showInvalidInputDialog() {
        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(this);
        builder.setTitleResId(R.string.fp_add_smb_server_error);
        builder.setIconResId(R.drawable.ic_error_portal_small);
        builder.setMessageResId(R.string.fp_add_smb_server_invalid_name_or_site);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private void showTestSuccessDialog() {
        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(this);
        builder.setTitleResId(R.string.fp_add_smb_server);
        builder.setMessage(getString(R.string.add_site_test_connection_succeeded));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private void showAuthError(FPAuthenticationNeededException authEx) {

        String address = serverAddressField.getText().toString();
        String errMessage = authEx.getLocalizedMessage();

        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(this);
        // The registry picks a handler from the exception type. The handler supplies the icon and
        // title, while the message text comes from the exception itself.
        SmbInputValidator prov = ErrorHandlerRegistry.getInstance().findHandler(authEx);
        builder.setIconResId(prov.getIconResId());
        builder.setTitleResId(prov.getTitleResId());
        builder.setMessage(errMessage);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
