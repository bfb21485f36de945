/*
 * Turns a Throwable passed to onError into crash-report feedback. The report builder comes from
 * AppServices and the feedback settings from ConfigHolder. The platform level picks the path:
 * KitKat and later send a localized description plus a full report, while older versions send only
 * an issue body as a message.
 */
package com.lorvotor.shareplus.api;

import android.content.Context;
import android.os.Build;

import com.lorvotor.config.ConfigHolder;
import com.lorvotor.error.ErrorListener;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.config.features.FeedbackSettings;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.reporter.ReportBuilder;

/**
 * Handles runtime errors. 
 */
public final class CrashHandler implements ErrorListener {

    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onError(Throwable excp) {
        ReportBuilder builder = AppServices.getInstance().getReporter();
        FeedbackSettings settings = ConfigHolder.getInstance().getSharingConfig();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String report = builder.buildReport(excp);
            // The description is the issue_description string resource with a newline appended,
            // passed separately from the report.
            String description = context.getResources().getString(R.string.issue_description) + "\n";
            settings.sendFeedback(context, FeedbackSettings.FeedbackType.IssueCrashReport, description, report);
        } else {
            String report = builder.buildIssueBody(excp);
            settings.sendFeedbackMessage(context, FeedbackSettings.FeedbackType.IssueCrashReport, report);
        }
    }
}
