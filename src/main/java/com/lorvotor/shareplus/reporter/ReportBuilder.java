package com.lorvotor.shareplus.reporter;

import android.content.Context;

import com.lorvotor.shareplus.R;

import java.util.List;

/**
 * Builds a report for the current crash.
 */
public final class ReportBuilder
{
    private Context context;
    private ReportInfoCollector infoCollector;
    private LogCatCollector logCatCollector;
    private StackTraceCollector stackTraceCollector;
    private List<ReportField> reportFields;

    /**
     * Constructs a new ReportBuilder instance
     * @param context context
     * @param infoCollector collector for general app information, such as version and brand
     * @param logCatCollector collector for logs
     * @param stackTraceCollector collector for user call stack
     * @param reportFields report parts to include
     */
    public ReportBuilder(Context context,
        ReportInfoCollector infoCollector,
        LogCatCollector logCatCollector, 
        StackTraceCollector stackTraceCollector,
        List<ReportField> reportFields)
    {
        this.context = context;
        this.infoCollector = infoCollector;
        this.logCatCollector = logCatCollector;
        this.stackTraceCollector = stackTraceCollector;
        this.reportFields = reportFields;
    }

    /**
     * Builds a report from limited info
     * @param throwable exception that occurred
     * @return the generated report
     */
    public String buildReport(Throwable throwable)
    {
        // Report order is fixed: general info, then stack trace, then logcat.
        StringBuilder reportBuilder = new StringBuilder();

        // General info is always included; ReportInfoCollector filters its own fields.
        reportBuilder.append(infoCollector.collect());

        if (reportFields.contains(ReportField.STACK_TRACE))
        {
            // The collector keeps this throwable after the call. A null throwable is reported as a
            // fresh Throwable made at formatting time.
            stackTraceCollector.setThrowable(throwable);
            reportBuilder.append(stackTraceCollector.formatStackTrace());
        }
        if (reportFields.contains(ReportField.LOGCAT))
        {
            // This runs a logcat process and blocks until its output ends.
            reportBuilder.append(logCatCollector.collect());
        }

        return reportBuilder.toString();
    }

    /**
     * Generates an issue body made of the report followed by
     * the issue description text.
     * @param throwable exception
     * @return the generated text
     */
    public String buildIssueBody(Throwable throwable)
    {
        // Separator and description resources follow the report, each line ending with '\n'.
        return buildReport(throwable) + '\n' +
            context.getResources().getString(R.string.issue_description_separator) + '\n' +
            context.getResources().getString(R.string.issue_description) + '\n';
    }
}
