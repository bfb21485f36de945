/*
 * Wraps a custom alert dialog that shows a formatted title, a progress bar and a detail line for a
 * download or upload. The two factories only choose which string resources fill each role.
 * setProgress then switches the bar between indeterminate and percentage modes as the total
 * becomes known or unknown.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.utils.Utilities;

public class TransferProgressDialog {

    private TextView titleView;
    private ProgressBar progressBar;
    private TextView detailView;
    private final int titleResId;
    private final int indeterminateDetailResId;
    private final int determinateDetailResId;
    private Resources resources;
    private CustomAlertDialogWrapper dialog;

    /**
     * Downloads use the open-progress title. The constructor takes the initial detail id first and
     * the title id last.
     */
    public static TransferProgressDialog createDownloadDialog(Context context, DialogInterface.OnCancelListener listener) {
        return new TransferProgressDialog(
                context,
                listener,
                R.string.download_progress_initial_detail,
                R.string.download_progress_indeterminate_detail,
                R.string.download_progress_detail,
                R.string.open_progress_title
        );
    }

    public static TransferProgressDialog createUploadDialog(Context context, DialogInterface.OnCancelListener listener) {
        return new TransferProgressDialog(
                context,
                listener,
                R.string.upload_progress_initial_detail,
                R.string.upload_progress_indeterminate_detail,
                R.string.upload_progress_determinate_detail,
                R.string.upload_progress_title
        );
    }

    /**
     * Starts indeterminate, with the initial detail text, which is shown once and not stored.
     */
    public TransferProgressDialog(Context context, DialogInterface.OnCancelListener cancelListener, int progressDetailResId, int indeterminateDetailResId, int determinateDetailResId, int titleResId) {
        this.indeterminateDetailResId = indeterminateDetailResId;
        this.determinateDetailResId = determinateDetailResId;
        this.titleResId = titleResId;
        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        this.titleView = (TextView) v.findViewById(R.id.progress_title);
        this.progressBar = (ProgressBar) v.findViewById(R.id.dialog_progress_bar);
        this.detailView = (TextView) v.findViewById(R.id.progress_detail);
        
        builder.setCustomView(v);
        builder.setOnCancelListener(cancelListener);
        this.dialog = builder.create();
        // Taps outside the dialog do not cancel it.
        this.dialog.setCanceledOnTouchOutside(false);

        this.resources = context.getResources();
        setDetail(resources.getString(progressDetailResId));
        this.progressBar.setIndeterminate(true);
    }

    public final void setTitle(String title) {
        // The title resource is a format string that receives the given title.
        this.titleView.setText(this.resources.getString(this.titleResId, title));
    }

    private void setDetail(String detail) {
        this.detailView.setText(detail);
    }

    public final void setProgress(long bytes, long total) {
        // A negative total means the size is unknown, so the bar spins and the detail shows only
        // the bytes transferred so far.
        if (total < 0) {
            this.progressBar.setIndeterminate(true);
            this.setDetail(this.resources.getString(this.indeterminateDetailResId, 
                    Utilities.formatFileSize(this.resources, bytes)));
        }
        else {
            // Leaves indeterminate mode whenever a total becomes known, including after an earlier
            // unknown total.
            if (this.progressBar.isIndeterminate()) {
                this.progressBar.setIndeterminate(false);
            }

            // A zero total counts as complete, which avoids dividing by zero. Otherwise the
            // percentage is truncated, so 1023 of 2048 bytes gives 49 and 512 of 2048 gives 25.
            int percentComplete = total == 0 ? 100 : (int)(bytes * 100.0f / total);
            this.progressBar.setProgress(percentComplete);
            // The determinate detail is formatted with the bytes so far, the total and the
            // percentage, in that order.
            this.setDetail(this.resources.getString(this.determinateDetailResId, Utilities.formatFileSize(this.resources, bytes),
                    Utilities.formatFileSize(this.resources, total), percentComplete));
        }
    }

    public final void show() {
        this.dialog.show();
    }

    public final void dismiss() {
        this.dialog.dismiss();
    }
}
