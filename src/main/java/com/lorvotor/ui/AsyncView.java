/*
 * Compound view that inflates a fixed layout holding a progress bar and an error panel, and
 * switches between loading, error and hidden states. Callers call showLoading while work runs,
 * then call either hideStatus or setErrorInfo. setErrorInfo fills the icon, texts, optional custom
 * view and two action buttons from an ErrorInfo and then shows the panel.
 */
package com.lorvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.SPImageView;

public abstract class AsyncView extends LinearLayout {
	private ProgressBar progressBar;

	private LinearLayout errorContainer;
	private SPImageView errorIcon;
	private TextView errorTitle;
	private TextView errorText;
	private FrameLayout customContent;
	private Button retryButton;
	private Button reportButton;
	
	private LayoutInflater inflater;

	/**
	 * Views are looked up once and kept in fields, so the inflated layout must supply every id
	 * used below; later methods use the fields without null checks.
	 */
	public AsyncView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.async_view, this, true);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		errorContainer = (LinearLayout) findViewById(R.id.error_container);
		errorIcon = (SPImageView) findViewById(R.id.error_icon);
		errorTitle = (TextView) findViewById(R.id.error_title);
		errorText = (TextView) findViewById(R.id.error_text);
		customContent = (FrameLayout) findViewById(R.id.custom_content);
		
		retryButton = (Button) findViewById(R.id.retry_button);
		reportButton = (Button) findViewById(R.id.report_button);
	}

	/**
	 * Each state method sets only the progress bar and the error panel and leaves the rest of the
	 * layout untouched.
	 */
	public final void showError() {
		errorContainer.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	public final void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
		errorContainer.setVisibility(View.GONE);
	}

	public final void hideStatus() {
		progressBar.setVisibility(View.GONE);
		errorContainer.setVisibility(View.GONE);
	}
	
	public final void setErrorInfo(ErrorInfo errorInfo) {
		errorIcon.setImageResource(errorInfo.getIconResId());
		errorTitle.setText(errorInfo.getTitle());
		errorText.setText(errorInfo.getMessage());
		
		// Old custom content is cleared first so repeated errors do not stack views; a null
		// content view leaves the frame empty.
		customContent.removeAllViews();
		View customView = errorInfo.getContentView();
		
		if(customView != null) {
			customContent.addView(customView);
		}
		
		setupRetryButton(errorInfo);
		setupReportButton(errorInfo);
		
		showError();
	}
	
	/**
	 * A null action hides the button; otherwise the ActionItem's own visibility is used, so an
	 * action with a null listener is also hidden.
	 */
	private void setupRetryButton(ErrorInfo errorInfo){
		ActionItem retryAction = errorInfo.getRetryAction();
		
		if(retryAction != null) {
			retryButton.setText(retryAction.getLabelResId());
			retryButton.setVisibility(retryAction.getVisibility());
			retryButton.setOnClickListener(retryAction.getListener());
		} else{
			retryButton.setVisibility(View.GONE);
		}
	}
	
	private void setupReportButton(ErrorInfo errorInfo){
		ActionItem reportAction = errorInfo.getReportAction();
		
		if(reportAction != null) {
			reportButton.setText(reportAction.getLabelResId());
			reportButton.setVisibility(reportAction.getVisibility());
			reportButton.setOnClickListener(reportAction.getListener());
		} else{
			reportButton.setVisibility(View.GONE);
		}
	}
}
