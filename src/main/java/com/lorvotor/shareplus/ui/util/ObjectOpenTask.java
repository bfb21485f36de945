package com.lorvotor.shareplus.ui.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.LookupResult;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ColumnInfo;
import com.lorvotor.shareplus.field.ModelObjectType;
import com.lorvotor.shareplus.ui.Loadable;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper.CustomAlertBuilder;
import com.lorvotor.utils.UriUtils;

import java.net.URI;

/**
 * Task that loads a model object from a uri while showing a progress alert.
 */
public abstract class ObjectOpenTask<E extends ColumnInfo> extends AsyncOperation<Void,Void,LookupResult> implements Loadable {
	
	/**
	 * Loads a model object from a uri and is registered with the host as a Loadable while it runs,
	 * so the host can dismiss it.
	 */
	private URI uri;
    private Class<E> modelType;
	private CommandContext host;
	private ProgressDialog progressDialog;
	private String displayName;
	
	/**
	 * Creates new object loading task for the specified uri.
	 * 
	 * @param host			the command context of the factory
	 * @param uri			the uri to load the object from
	 * @param modelType		the model type of the object to load
	 */
	public ObjectOpenTask(final CommandContext host, final URI uri, final Class<E> modelType) {
		this(host, uri, modelType, null);
	}
	
	/**
	 * Creates new object loading task for the specified uri and uses the specified model name in the loading progress alert.
	 * 
	 * @param host			the command context of the factory
	 * @param uri			the uri to load the object from
	 * @param modelType		the model type of the object to load
	 * @param displayName	[optional] the displayName of the object
	 */
	public ObjectOpenTask(final CommandContext host, final URI uri, final Class<E> modelType, final String displayName) {
		this.host = host;
		this.uri = uri;
        this.modelType = modelType;
		this.displayName = displayName;
	}
	
	@Override
	protected final void onStarted() {
		showProgress(host);
		// hideProgress removes this registration on success, failure and cancel.
		host.getHost().addListener(this);
	}
	
	@Override
	protected final LookupResult runOperation(final SyncMode cancelToken, final Void... nothing) throws DataManagerException {
		// The type is requested as unknown; it is checked against modelType in onSuccess.
		return ServiceLocator.getSyncService().fetchLookup(uri, cancelToken, ModelObjectType.MODEL_OBJECT_UNKNOWN);
	}
	
	@Override
	protected final void onSuccess(final LookupResult result) {
		hideProgress();
		LookupResult.ResultStatus status = result.getStatus();
		if (status == LookupResult.ResultStatus.FOUND) {
            ColumnInfo obj = result.getItem();
            // isInstance guards the unchecked cast: a found item of another class is reported as
            // an unexpected type instead of being passed on.
            if (modelType.isInstance(obj)) {
            	onObjectLoaded((E) obj);
            } else {
				Dialogs.showErrorCode(host.getContext(), ErrorType.UNEXPECTED_MODEL_OBJECT_TYPE, R.string.unexpected_model_object_type);
			}
		} else if (status == LookupResult.ResultStatus.SITE_NOT_FOUND) {
			// Site-not-found and unknown-type results offer to open the uri in a browser; any
			// other status shows object not found.
			showOpenInBrowser(ErrorType.INVALID_PORTAL, result.getMessage());
		} else if (status == LookupResult.ResultStatus.UNKNOWN_OBJECT_TYPE) {
			showOpenInBrowser(ErrorType.UNEXPECTED_MODEL_OBJECT_TYPE, result.getMessage());
		} else {
			Dialogs.showErrorCode(host.getContext(), ErrorType.OBJECT_NOT_FOUND, R.string.object_not_found);
		}
		
	}

	@Override
	protected final void onFailure(final DataManagerException error) {
		hideProgress();
		// Retry goes through createFactory, so the subclass decides how to start again.
		Dialogs.showError(host.getContext(), error, new ClickAction() {
			@Override
			protected void onAction() {
				createFactory();
			}
		});
	}
	
	/**
	 * Handler method called when the object is loaded successfully. Normally this handler is used to create
	 * and show the actual view for the model object.
	 * 
	 * @param obj the object instance loaded from the server
	 */
	protected abstract void onObjectLoaded(E obj);

	/**
	 * Handler method called to retry the factory creation.
	 */
	protected abstract void createFactory();
	
	private void showProgress(CommandContext host) {
		Context context = host.getContext();
		progressDialog = new ProgressDialog(context);
        
        // With a display name the message names the object; otherwise the generic link text is
        // used.
        String msg = displayName != null 
                   ? context.getString(R.string.open_progress_title, displayName)
                   : context.getString(R.string.open_progress_link);
        
        progressDialog.setMessage(msg);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the progress dialog cancels the task.
				ObjectOpenTask.this.cancel();
			}
		});
        progressDialog.show();
	}

	private void hideProgress() {
		host.getHost().removeListener(this);
		progressDialog.dismiss();
	}

	@Override
	public final void onDismiss() {
		progressDialog.dismiss();
		cancel();
	}
	
	@Override
	public final void onRefresh() {
	}
	

	protected final void showOpenInBrowser(final ErrorType errorType, final String errorMessage) {
		final Context context = host.getContext();
		CustomAlertBuilder upgrade = new CustomAlertBuilder(context);
		// errorMessage must not be null; building a StringBuilder from a null String throws
		// NullPointerException.
		StringBuilder message = new StringBuilder(errorMessage);
		message.append("\n\n").append(context.getString(R.string.confirm_open_in_browser));
		upgrade.setMessage(message.toString());
		upgrade.setTitleResId(errorType.getTitleRes());
		upgrade.setIconResId(errorType.getSmallIconRes());
		upgrade.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UriUtils.openInBrowser(uri.toString(), context);
			}

		});
		upgrade.setNegativeButton(android.R.string.cancel, null);
		CustomAlertDialogWrapper dialog = upgrade.create();
		dialog.show();
	}

	@Override
	protected final void onCancelledCallback() {
		hideProgress();
	}
	
}
