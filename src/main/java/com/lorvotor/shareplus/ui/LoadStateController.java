/*
 * Tracks the state of the status row shown after a paged list's items and paints it onto a
 * PagingCell: nothing, a loading view, an error with retry, or an error message. A new error
 * replaces the previous one, and setProcessing(false) returns to Disable from any state.
 */
package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.api.ErrorType;

public class LoadStateController {

	private static enum LoadState {
		Disable, Processing, Error, ErrorMessage
	}

	private LoadState state = LoadState.Disable;
	private ErrorType error;
	private ProcessingListener listener;
	private PagingCell holder;

	public LoadStateController(ProcessingListener listener) {
		this.listener = listener;
		this.holder = new PagingCell();
	}

	public final void setError(ErrorType exception) {
		this.error = exception;
		this.state = LoadState.Error;
	}
	
	public final void setErrorMessage(ErrorType exception) {
		this.error = exception;
		this.state = LoadState.ErrorMessage;
	}


	public final void setProcessing(boolean active) {
		if (active) {
			state = LoadState.Processing;
		} else {
			state = LoadState.Disable;
		}
	}

	public final boolean isError() {
		return state == LoadState.Error;
	}

	public final boolean isActive() {
		// Any state other than Disable makes the adapter add the status row.
		return state != LoadState.Disable;
	}

	public final void applyTo(PagingCell holder) {
		if (state == LoadState.Processing) {
			holder.showLoading();
			// Applying the processing state notifies the listener each time the row is bound.
			listener.onOperationFinished();
		} 
		else if (state == LoadState.Error) {
			holder.showExceptionWithRetry(error);
		}
		else if (state == LoadState.ErrorMessage) {
			holder.showException(error);
		}
	}

	public final PagingCell getHolder() {
		return holder;
	}

}
