/*
 * Builds the error display shown when a site asks the user to change their password. Its single
 * action logs the user out of the site and opens web sign-in, then passes the sign-in result to
 * the caller's listener.
 */
package com.lorvotor.shareplus.ui.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.WebAuthenticationActivity;
import com.lorvotor.ui.ActionItem;
import com.lorvotor.ui.ErrorInfo;
import com.lorvotor.utils.ResourceStrings;

public final class ChangePasswordDialogs {

    /**
     * The icon and title come from the error type, and the message is a string resource parsed as
     * HTML. The login action is passed to ErrorInfo alongside three null arguments.
     */
    public static ErrorInfo create(final Context context, ErrorType errorType, final SiteSettings siteSettings, final ResultListener listener) {
        ActionItem loginAction = new ActionItem(R.string.login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out first means the sign-in page starts without the site's previous
                // session.
                AppServices.getInstance().getUploader().logout(siteSettings);

                WebAuthenticationActivity.launch(context, siteSettings.getSiteUrl(), new WebAuthenticationActivity.ResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        // The listener is called directly, so it must not be null. It receives
                        // whatever boolean the sign-in activity reports.
                        listener.onResult(result);
                    }
                });
            }
        });

        int imageResource = errorType.getIconRes();
        String title = ResourceStrings.getString2(errorType.getTitleRes());
        Spanned message = Html.fromHtml(context.getResources().getString(R.string.change_user_password_message));
        return new ErrorInfo(imageResource, title, message, null, loginAction, null);
    }

    /**
     * Receives true or false from the web sign-in started by the login action.
     */
    public interface ResultListener {
        void onResult(boolean success);
    }
}
