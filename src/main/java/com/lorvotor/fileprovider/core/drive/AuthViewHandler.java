/*
 * Shows an authentication failure inside an initial view instead of a dialog. It builds an
 * ErrorInfo from the handler registered for the exception. Its continue action runs the shared
 * recovery flow, and a successful recovery calls the callback.
 */
package com.lorvotor.fileprovider.core.drive;

import android.app.Activity;
import android.view.View;

import com.auth.RecoveryHandler;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.api.CompletionCallback;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.callbacks.InitialViewAuthHandler;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.fileprovider.ui.FPInitialView;
import com.lorvotor.shareplus.R;
import com.lorvotor.ui.ActionItem;
import com.lorvotor.ui.ErrorInfo;
import com.lorvotor.utils.ResourceStrings;

public final class AuthViewHandler extends AuthHandlerBase implements InitialViewAuthHandler {
    public AuthViewHandler(RecoveryHandler authDialogs) {
        super(authDialogs);
    }

    @Override
    public <TActivity extends Activity & ActivityResultRegistry> void authenticateInitialView(final TActivity activity, FPInitialView view, String itemId, final FPAuthenticationNeededException authException, final CompletionCallback callback) {
        // The registry picks the handler for this exception, and that handler supplies the icon
        // and the title resource.
        SmbInputValidator handler = ErrorHandlerRegistry.getInstance().findHandler(authException);
        int icon = handler.getErrorIconRes();
        String title = ResourceStrings.getString2(handler.getTitleResId());
        // The description comes from the exception's own localized message, not from a resource.
        String description = authException.getLocalizedMessage();
        ActionItem retryAction = new ActionItem(R.string.$continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthViewHandler.this.handleAuthNeeded(activity, authException, callback);
            }
        });
        // The ErrorInfo has no custom view and no second action, so continue is the only choice
        // offered.
        view.setErrorInfo(new ErrorInfo(icon, title, description, (View) null, retryAction, (ActionItem) null));
    }
}
