/*
 * Re-authenticates an SMB source inside an FPInitialView rather than in a dialog.
 * authenticateInitialView looks the source up and embeds a fresh CredentialsView in the view's
 * error info, with an icon and title from the registry's handler for the exception. It also adds a
 * login action that hands the typed password to SmbSourceConnector. Success completes the
 * callback, and rejected credentials clear the loading state and show a toast. Other failures are
 * shown in the view with an action that rebuilds everything through authenticateInitialView.
 */
package com.lorvotor.fileprovider.core.smb;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.InitialViewAuthHandler;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.fileprovider.ui.FPInitialView;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.CredentialsView;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.ui.ActionItem;
import com.lorvotor.ui.ErrorInfo;
import com.lorvotor.utils.ResourceStrings;

/**
 * Handles authentication of a SMB source from an InitialView.
 */
public final class SmbInitialViewAuthHandler implements InitialViewAuthHandler {

    private final SourceRepository sourceRepository;
    /**
     * Registry that picks the error icon and title for the triggering exception; it is injected
     * here rather than taken from the singleton.
     */
    private final ErrorHandlerRegistry viewBuilder;
    private final SmbSourceConnector connector;

    public SmbInitialViewAuthHandler(SmbSourceConnector connector, SourceRepository sourceRepository, ErrorHandlerRegistry viewBuilder) {
        this.connector = connector;
        this.sourceRepository = sourceRepository;
        this.viewBuilder = viewBuilder;
    }

    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void authenticateInitialView(TActivity activity, final FPInitialView initialView, final String sourceId, final FPAuthenticationNeededException e, final CompletionCallback callback) {
        final SmbSource source;
        try {
            source = sourceRepository.getSource(sourceId);
        }
        catch (FPSourceNotFoundException e2) {
            // With an unknown source id the error is shown in the view, and its action retries the
            // whole authentication with the same arguments.
            showError(e2, initialView, e, activity, sourceId, callback);
            return;
        }

        // Built fresh on every authenticateInitialView call, so a retry from showError discards
        // whatever the user typed.
        final CredentialsView credentialsView = new CredentialsView(activity, source.getCredentials());

        // Set error info.
        SmbInputValidator errorHandler = viewBuilder.findHandler(e);
        int icon = errorHandler.getErrorIconRes();
        String title = ResourceStrings.getString2(errorHandler.getTitleResId());
        // The exception text is parsed as HTML, so any markup in it is rendered rather than shown
        // literally.
        Spanned message = Html.fromHtml(e.getLocalizedMessage());
        ActionItem login = new ActionItem(R.string.login, createLoginClickListener(activity, initialView, sourceId, e, callback, source, credentialsView));
        initialView.setErrorInfo(new ErrorInfo(icon, title, message, credentialsView.getView(), login, null));
    }

    private <TActivity extends Activity & ActivityResultRegistry> View.OnClickListener createLoginClickListener(
            final TActivity activity, final FPInitialView initialView, final String sourceId, final FPAuthenticationNeededException authError,
            final CompletionCallback callback, final SmbSource source, final CredentialsView credentialsView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Loading is shown before the asynchronous connect; onConnected only completes
                    // the callback and does not clear this state itself.
                    initialView.showLoading();
                    connector.connect(source, credentialsView.getPassword(), new SmbSourceConnector.ConnectCallback() {
                        @Override
                        public void onConnected() {
                            callback.complete();
                        }

                        @Override
                        public void onError(FPException error) {
                            showError(error, initialView, authError, activity, sourceId, callback);
                        }

                        @Override
                        public void onAuthNeeded(FPAuthenticationNeededException error) {
                            // Loading is cleared but the credentials view stays in place, so the
                            // user can correct the password and press login again.
                            initialView.hideStatus();
                            showInvalidCredentials(activity);
                        }
                    });
                }
                catch (FPGenericException e) {
                    // connect can throw before its asynchronous check starts; that failure is
                    // shown the same way as an asynchronous one.
                    showError(e, initialView, authError, activity, sourceId, callback);
                }
            }
        };
    }

    /**
     * Shows e inside the initial view; its action re-runs authenticateInitialView with the
     * original authentication error, rebuilding the credentials form.
     */
    private <TActivity extends Activity & ActivityResultRegistry> void showError(FPException e, final FPInitialView initialView, final FPAuthenticationNeededException authError,
                                                                                 final TActivity activity, final String sourceId, final CompletionCallback completion) {
        initialView.showException(e, new ClickAction() {
            @Override
            protected void onAction() {
                authenticateInitialView(activity, initialView, sourceId, authError, completion);
            }
        });
    }

    private void showInvalidCredentials(Context context) {
        Dialogs.showToast(context, R.string.error_invalid_credentials);
    }
}
