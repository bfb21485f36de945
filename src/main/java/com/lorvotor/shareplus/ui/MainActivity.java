/*
 * Splash screen that gates startup on license expiry and remote configuration. If the license has
 * expired, it shows a dialog that finishes the activity. Otherwise it registers with
 * ConfigUpdateManager and reacts to its callbacks. A loaded configuration launches
 * NavigationActivity with the incoming URI, and a failed refresh shows a finishing dialog.
 * Credential and retry cases show dialogs whose buttons request a reload or a refresh. A retry
 * request that arrives while paused is held in pendingConfig and replayed on resume.
 */
package com.lorvotor.shareplus.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorvotor.license.LicenseHolder;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.config.remote.ConfigurationResult;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.ui.BaseActivity;

import java.util.Date;

public class MainActivity extends BaseActivity implements RemoteConfigListener
{
    /**
     * True between onPausing and onResuming. onRetryNeeded checks it to decide whether to show its
     * dialog or defer it.
     */
    private boolean paused = false;

    /**
     * Holds the latest retry request received while paused; a later request replaces an earlier
     * one.
     */
    private ConfigurationResult pendingConfig;

    @Override
    protected final void initialize(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_splash);
        applyWindowOverlay();

        final Intent intent = getIntent();
        // Stored before registering so it is available to onConfigLoaded, which forwards it to
        // NavigationActivity. It is null when the launch intent carries no data.
        startupUri = intent.getData();
        // Registration happens only while the license is still valid, so an expired license never
        // reaches the configuration callbacks.
        if (!showExpiredDialogIfNeeded())
            ConfigUpdateManager.getInstance().register(this, this);
    }

    private Uri startupUri;

    @Override
    protected final void onDestroy()
    {
        // Undoes the registration made in initialize.
        ConfigUpdateManager.getInstance().unregister();
        super.onDestroy();
    }

    @Override
    protected void onPausing()
    {
        paused = true;
        // Each pause starts with nothing pending, so only a retry arriving during this pause is
        // replayed.
        pendingConfig = null;
    }

    @Override
    protected void onResuming()
    {
        paused = false;
        ConfigurationResult config = pendingConfig;
        // Cleared before the replay. With paused now false, onRetryNeeded shows the dialog
        // instead of storing the request again.
        pendingConfig = null;
        if (config != null)
            onRetryNeeded(config);
    }

    private boolean showExpiredDialogIfNeeded()
    {
        // A null date skips the check. Otherwise only a current time strictly after the date
        // counts as expired.
        final Date expiration = LicenseHolder.getInstance().getLicense().b();
        if (expiration != null && new Date().after(expiration))
        {
            CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(this);
            builder.setCancelable(false);
            builder.setTitleResId(R.string.error_expired_title);
            builder.setMessageResId(R.string.error_expired_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
            builder.show();
            // Returning true tells initialize not to register for configuration updates.
            return true;
        }
        return false;
    }

    @Override
    public final void onConfigLoaded()
    {
        Intent launchIntent = new Intent(this, NavigationActivity.class);
        // NavigationActivity reads the URI back under this same key.
        launchIntent.putExtra("com.lorvotor.shareplus.STARTUP_INTENT_DATA", startupUri);
        startActivity(launchIntent);
        // Finishing removes the splash screen, so backing out of the navigation screen does not
        // return to it.
        finish();
    }

    @Override
    public final void onRefreshFailed()
    {
        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(this);
        builder.setTitleResId(R.string.cannot_load_config_title);
        builder.setMessageResId(R.string.cannot_load_config_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
                finish();
            }
        });
        builder.show();
    }

    @Override
    public final void onCredentialsNeeded(ConfigurationResult config)
    {
        // The account is looked up by the name in the configuration. Together with the remote URL
        // and credentials, it fills a SiteSettings whose host appears in the message.
        final String accountName = config.getAccountName();
        final ItemFields cache = ServiceLocator.getSyncService().getAccountByName(accountName);
        final SiteSettings settings = new SiteSettings();
        settings.setSiteUrl(config.getRemoteUrl());
        settings.setAccount(cache);
        settings.setScope(config.getCredentials());

        String message;
        ClickAction actionPrimary = null;

        // When retry is possible, only the reload action is offered and actionPrimary stays null.
        // Otherwise a second action that requests a refresh is added.
        if (config.getCanRetry())
            message = String.format(getResources().getString(R.string.remote_config_credentials_must_load_message), settings.getSiteUri().getHost());
        else
        {
            message = String.format(getResources().getString(R.string.remote_config_credentials_message), settings.getSiteUri().getHost());
            actionPrimary = new ClickAction()
            {
                @Override
                protected void onAction()
                {
                    ConfigUpdateManager.getInstance().requestConfigRefresh();
                }
            };
        }

        Dialogs.showDispatchDialog(this,
                                   ErrorType.REMOTE_CONFIG_AUTHENTICATION,
                                   settings,
                                   new ClickAction()
                                   {
                                       @Override
                                       protected void onAction()
                                       {
                                           ConfigUpdateManager.getInstance().requestConfigReload();
                                       }
                                   },
                                   actionPrimary,
                                   message);
    }

    @Override
    public final void onRetryNeeded(ConfigurationResult result)
    {
        // While paused, the result is stored instead of shown. onResuming calls back into this
        // method once paused is false.
        if (paused)
            pendingConfig = result;
        else
        {
            // Retry in the dialog requests a reload and close requests a refresh. The flag passed
            // is the inverse of getCanRetry.
            FetchConfigErrorDialog.newInstance(new FetchConfigErrorDialog.ErrorDialogListener() {
                @Override
                public void onRetry() {
                    ConfigUpdateManager.getInstance().requestConfigReload();
                }

                @Override
                public void onClose() {
                    ConfigUpdateManager.getInstance().requestConfigRefresh();
                }
            }, !result.getCanRetry()).show(getFragmentManager(), "FetchConfigErrorDialogFragment");
        }
    }
}
