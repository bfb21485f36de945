/*
 * Footer row for paged lists that switches between a loading spinner and a colored error message.
 * initView must run before any show method, because they all use the views it finds.
 * showErrorMessage caches the text it builds and reuses it while the message and detail resource
 * stay the same.
 */
package com.lorvotor.shareplus.ui;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.ui.util.RowLayout;

public class PagingCell implements RowLayout {
    
    private TextView errorMessage;
    private ProgressBar progressBar;
    private SpannableStringBuilder errorText;
    private String lastMessage;
    private int lastErrorResId;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    @Override
    public RowLayout duplicate() throws CloneNotSupportedException {
        return this.copy();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.paging_cell;
    }

    @Override
    public final void initView(View view) {
        this.errorMessage = (TextView)view.findViewById(R.id.errorMessage);
        this.progressBar = (ProgressBar)view.findViewById(R.id.progressBarMoreCell);
    }

    public final void showLoading() {
        this.errorMessage.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        // Dropping the cached text forces the next error call to rebuild it.
        this.errorText = null;
    }

    public final void showErrorMessage(String message, int msgDetails) {
        this.errorMessage.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);

        if (this.errorText == null || !this.lastMessage.equals(message) || msgDetails != this.lastErrorResId) {
            String str;
            Resources resources = this.errorMessage.getContext().getResources();
            this.lastMessage = message;
            this.lastErrorResId = msgDetails;
            str = resources.getString(R.string.exception_message, new Object[] {this.lastMessage});
            String str2;
            // A detail id of zero or less formats the second argument as an empty string.
            if (msgDetails > 0) {
                str2 = resources.getString(R.string.error_cell_message, new Object[] {str, resources.getString(msgDetails)});
            }
            else {
                str2 = resources.getString(R.string.error_cell_message, new Object[] {str, ""});
            }

            this.errorText = new SpannableStringBuilder(str2);
            // The span colors from one character past the exception text to the end of the
            // formatted string.
            this.errorText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.title_label_text_color)), 
                    str.length() + 1, str2.length(), 18);
        }

        this.errorMessage.setText(this.errorText);
    }

    public final void showExceptionWithRetry(ErrorType errorType) {
        // Both helpers look up the error type's title string. This one adds the tap-to-retry
        // detail, while showException passes 0 for no detail.
        showErrorMessage(this.errorMessage.getContext().getString(errorType.getTitleRes()), R.string.tap_to_retry);
    }

    public final void showException(ErrorType errorType) {
        showErrorMessage(this.errorMessage.getContext().getString(errorType.getTitleRes()), 0);
    }

    /**
     * Object.clone makes a shallow field copy, so the copy shares views and cached text until
     * initView is called on it with a new view.
     */
    public final PagingCell copy() throws CloneNotSupportedException {
        return (PagingCell)super.clone();
    }
}
