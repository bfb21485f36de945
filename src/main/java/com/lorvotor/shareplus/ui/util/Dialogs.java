package com.lorvotor.shareplus.ui.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.ui.ConfirmCallback;
import com.lorvotor.shareplus.ui.dialogs.ChangePasswordDialogs;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper.CustomAlertBuilder;
import com.lorvotor.ui.ActionItem;
import com.lorvotor.ui.ErrorInfo;

/**
 * Helper class that shows different types of dialogs with toasts
 */
public final class Dialogs {


	/**
	 * Shows error dialog for the exception using the retry click action.
	 *
	 * @param context		context used to create the dialog
	 * @param error			the exception to show the details for
	 * @param onRetryAction	the action to invoke on retrying
	 */
	public static void showError(final Context context, final DataManagerException error, final ClickAction onRetryAction) {
		// showCancel defaults to true, which lets a silent service cause open the sign-in or
		// confirm dialog instead of a plain alert.
		Dialogs.showError(context, error, onRetryAction, true);
	}
	
	/**
	 * Shows error dialog for the exception using the retry click action.
	 *
	 * @param context		context used to create the dialog
	 * @param error			the exception to show the details for
	 * @param onRetryAction	the action to invoke on retrying
	 * @param onCancel      the action to invoke on cancel
	 */
	public static void showError(final Context context, final DataManagerException error, final ClickAction onRetryAction, final ClickAction onCancel) {
		Dialogs.showError(context, error, onRetryAction, onCancel, true);
	}


	/**
	 * No cancel action is passed; with showCancel false even a silent cause gets a plain alert.
	 */
	public static void showError(final Context context, final DataManagerException error, final ClickAction onRetryAction, final boolean showCancel) {
		Dialogs.showError(context, error, onRetryAction, null, showCancel);
	}


	/**
	 * Only a silent cause with showCancel set becomes a re-authentication dialog, with sync turned
	 * on. onRetryAction then serves as the success action; in the plain alert it is the retry
	 * listener.
	 */
	public static void showError(final Context context, final DataManagerException error, final ClickAction onRetryAction, final ClickAction onCancel, final boolean showCancel) {
		if (showCancel && ServiceException.isSilentCause(error)){
			ServiceException cause = (ServiceException) error.getCause();
	    	Dialogs.showDispatchDialog(context, cause.getErrorCode(), cause.getPortalConfig(), cause, 
					onRetryAction, true, onCancel, true, null);
		} else {
	    	// A cancelTextResId of 0 selects the default cancel label.
	    	showErrorAlert(context, error.getLocalizedMessage(), 0, error.getErrorCode(), onRetryAction, error);
		}
	}

    /**
     * Shows error dialog for the specified ErrorType instance. The message for the dialog is obtained from the string resource.
     *
     * @param context	context used to create the dialog
     * @param errorType	the ErrorType object that contains the options for the dialog
     * @param msgResId	the message string resource id
     * @param args		[optional] the message format arguments
     */
    public static void showErrorCode(final Context context, final ErrorType errorType, final int msgResId, final Object... args) {
        // A null context returns without showing anything.
        if (context == null) return;
        final String errorMsg = context.getString(msgResId, args);
        showErrorAlert(context, errorMsg, 0, errorType, null, null);
    }


    public static void showDispatchDialog(final Context context, final ErrorType errorType, final SiteSettings account, final ClickAction onSuccess, final ClickAction onCancel, final String message) {
        // A non-null onCancel is what turns on the cancel button; this entry never requests a
        // sync.
        showDispatchDialog(context, errorType, account, null, onSuccess, onCancel != null, onCancel, false, message);
    }

    private static void showDispatchDialog(final Context context, final ErrorType errorType, final SiteSettings account, ServiceException exception, final ClickAction onSuccess, final boolean showCancel, final ClickAction onCancel, final boolean shouldSync, final String message) {
        // Web-login scopes get the confirm dialog from ChangePasswordDialogs; all other scopes get
        // the username and password prompt.
        if (AuthType.isWebLogin(account.getScope())) {
            showConfirmDialog(context, errorType, account, exception, onSuccess, showCancel, onCancel, message);
        } else {
            showAccessDialog(context, errorType, account, exception, onSuccess, showCancel, onCancel, shouldSync, message);
        }
    }

    private static void showConfirmDialog(Context context,
			ErrorType errorType, SiteSettings account, ServiceException exception,
			final ClickAction onSuccess, final boolean showCancel,
			final ClickAction onCancel, final String message) {
		// One-element holder so the result listener can reach the dialog, which is only created
		// later; it is filled before show.
		final CustomAlertDialogWrapper[] wrapper = new CustomAlertDialogWrapper[1];
		final ErrorInfo info = ChangePasswordDialogs.create(context, errorType, account, new ChangePasswordDialogs.ResultListener() {
			
			@Override
			public void onResult(boolean success) {
				if (success) {
					onSuccess.onAction();
					// Without a cancel button the dialog closes on success only; with one it is
					// left open.
					if (!showCancel) {
						wrapper[0].dismiss();
					}
				} else {
					// A failed result runs onCancel only when a cancel button is offered.
					if (showCancel && onCancel != null) {
				        onCancel.onAction();
					}
				}
			}
		});
		final CustomAlertBuilder confirmationDialog = createErrorBuilder(context, errorType, exception, onCancel, showCancel);
		
		confirmationDialog.setMessage(message == null ? info.getMessage() : message);

		final ActionItem positiveAction = info.getRetryAction();
        confirmationDialog.setPositiveButton(positiveAction.getLabelResId(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// The action item's listener receives a null view.
            	positiveAction.getListener().onClick(null);
            }
        });
        
        final CustomAlertDialogWrapper dialog = confirmationDialog.create();
        wrapper[0] = dialog;
		dialog.show();
		// Unlike showDialog, the positive button is bound here only when no cancel button is
		// offered.
		if (showCancel == false) {
			dialog.bindPositiveButton();
		}
	}

	private static void showAccessDialog(final Context context, final ErrorType errorType, final SiteSettings account, 
			ServiceException exception, final ClickAction onSuccess, final boolean showCancel, 
			final ClickAction onCancel, final boolean shouldSync, String message) {
		if (context == null) return;

        final CustomAlertBuilder accessDialog = createErrorBuilder(context, errorType, exception, onCancel, showCancel);

        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view =  inflater.inflate(R.layout.access_dialog, null);
        accessDialog.setCustomView(view);

        // Filled by showDialog before the dialog is shown, so the callbacks below can use it.
        final CustomAlertDialogWrapper[] wrapper = new CustomAlertDialogWrapper[1];
        final AccessPrompt prompt = new AccessPrompt(context, account, view, new AccessPrompt.AccessCallback() {

            @Override
            public void onStarted() {
                wrapper[0].setPositiveEnabled(false);
                wrapper[0].setLoading(true);
            }

            @Override
            public void onFinished() {
                wrapper[0].setPositiveEnabled(true);
                wrapper[0].setLoading(false);
            }

            @Override
            public void onFailed(DataManagerException error) {
                // An error that is not retryable closes the prompt and shows a plain alert with no
                // retry and no re-authentication.
                wrapper[0].dismiss();
                showError(context, error, null, false);
            }

            @Override
            public void onSucceeded() {
            	// The prompt is dismissed before the caller's success action runs.
            	wrapper[0].dismiss();
            	onSuccess.onAction();
            }

        }, shouldSync, message);

        accessDialog.setMessage(prompt.getTitle());
        accessDialog.setPositiveButton(prompt.getLoginLabel(), new ClickAction() {
            @Override
            protected void onAction() {
                prompt.submit();
            }
        });

        showDialog(accessDialog, wrapper);
	}
	
	/**
	 * Title, icon, cancel behaviour and support button shared by the confirm and access dialogs.
	 * Without a cancel button the builder is marked non-cancelable.
	 */
	private static CustomAlertBuilder createErrorBuilder(final Context context, final ErrorType errorType, final ServiceException exception, final ClickAction onCancel, boolean showCancel) {
		final CustomAlertBuilder builder = new CustomAlertBuilder(context);

		applyErrorInfo(context, errorType, builder);

		if (showCancel) {
    		builder.setNegativeButton(android.R.string.cancel, onCancel);
    		// onCancel runs both from the negative button and from a cancel of the dialog; a null
    		// action is tolerated here.
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				if (onCancel != null) {
                        onCancel.onAction();
                    }
    			}
    		});
    		
    	} else {
    		builder.setCancelable(false);
    	}
		
		// The support button is considered only when there is a service exception to report.
		if (exception != null) {
			addSupportButton(errorType, builder, exception);
		}
		
		return builder;
	}

    private static void applyErrorInfo(Context context, ErrorType errorType, CustomAlertBuilder builder) {
        if (context != null) {
            String title = context.getResources().getString(errorType.getTitleRes());

            if (title != null) {
                builder.setTitle(title);
            } else {
                builder.setTitleResId(R.string.error);
            }

            int iconResId = errorType.getSmallIconRes();

            // An icon id of 0 means the error type has none, so the general error icon is used.
            if (iconResId != 0) {
                builder.setIconResId(iconResId);
            } else {
                builder.setIconResId(R.drawable.ic_error_general_small);
            }
        }
    }

    private static void addSupportButton(final ErrorType errorType, final CustomAlertBuilder builder, final Throwable cause) {
    	// Only reportable error types get a Get support button, which reports the given cause
    	// through the core error handler.
    	if (errorType.isReportable()) {
            builder.setNeutralButton(R.string.get_support, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CoreRegistry.getInstance().getErrorHandler().onError(cause);
                }
            });
    	}
	}

    /**
     * Plain alert: a cancel button is always present; retry appears only when a listener is given
     * and the error type is recoverable.
     */
    public static void showErrorAlert(Context context, String message, int cancelTextResId, ErrorType errorType, DialogInterface.OnClickListener onRetryListener, Throwable cause) {
        CustomAlertBuilder errorDialog = new CustomAlertBuilder(context);

        errorDialog.setMessage(message);

        applyErrorInfo(context, errorType, errorDialog);

        errorDialog.setNegativeButton(cancelTextResId > 0 ? cancelTextResId : android.R.string.cancel, null);

        addSupportButton(errorType, errorDialog, cause);

        if (onRetryListener != null && errorType.isRecoverable()) {
            errorDialog.setPositiveButton(R.string.retry, onRetryListener);
        }

        CustomAlertDialogWrapper dialog = errorDialog.create();
        dialog.show();
    }



	public static void showInfo(final Context context, final int titleResId, final int messageResId) {
		CustomAlertBuilder info = new CustomAlertBuilder(context);
		
		info.setTitleResId(titleResId);
		info.setMessageResId(messageResId);
		info.setNegativeButton(android.R.string.ok, null);
		
		CustomAlertDialogWrapper dialog = info.create();
		dialog.show();
	}
	
	public static void showActionDialog(final CustomAlertBuilder errorDialog, final int actionResId, final ClickAction action) {
		final CustomAlertDialogWrapper[] wrapper = new CustomAlertDialogWrapper[1];
		errorDialog.setPositiveButton(actionResId, new ClickAction() {

			@Override
			protected void onAction() {
				// The dialog is dismissed before the optional action runs.
				wrapper[0].dismiss();
				
				if (action != null) {
					action.onAction();
				}
			}
			
		});

		showDialog(errorDialog, wrapper);
	}
	
	
	/**
	 * Shows confirmation dialog alert.
	 *
	 * @param context			the context used to initialize the dialog
	 * @param titleResId 		the dialog title resource id
	 * @param messageResId		the dialog message string resource id
	 * @param positiveResId		the string resource id for the positive button label
	 * @param negativeResId		the string resource id for the negative button label
	 * @param callback			the callback to use when confirm (positive) button is pressed
	 */
    public static void showConfirmation(final Context context, final int titleResId, final int messageResId, final int positiveResId, final int negativeResId, final ConfirmCallback callback) {
    	// A null context returns without showing anything.
    	if (context == null) return;
        CustomAlertBuilder removeAlertDialog = new CustomAlertBuilder(context);
        removeAlertDialog.setTitle(context.getString(titleResId));
        removeAlertDialog.setMessage(context.getString(messageResId));

        removeAlertDialog.setNegativeButton(negativeResId, null);

		final CustomAlertDialogWrapper[] wrapper = new CustomAlertDialogWrapper[1];
        removeAlertDialog.setPositiveButton(positiveResId, new ClickAction() {

            @Override
            protected void onAction() {
                wrapper[0].dismiss();
            	if (callback != null) {
                    callback.onConfirm();
            	}
            }
        });

        showDialog(removeAlertDialog, wrapper);
    }

	/**
	 * Shows confirmation dialog with default cancel button. Equivalent to
	 * <code>showConfirmation(context, titleResId, messageResId, positiveResId, android.R.string.cancel, callback)</code>
	 *
	 * @param context			the context used to initialize the dialog
	 * @param titleResId 		the dialog title resource id
	 * @param messageResId		the dialog message string resource id
	 * @param positiveResId		the string resource id for the positive button label
	 * @param callback			the callback to use when confirm (positive) button is pressed
	 */
    public static void showConfirmation(final Context context, final int titleResId, final int messageResId, final int positiveResId, final ConfirmCallback callback) {
    	showConfirmation(context, titleResId, messageResId, positiveResId, android.R.string.cancel, callback);
	}

	/**
	 * Shows a modal progress indicator.
	 *
	 * @param context			the context used to initialize the dialog
	 * @param messageResId		the dialog message string resource id
	 * @param onCancelListener	the action to invoke on cancel
	 * @return the progress dialog object
	 */
    public static ProgressDialog showProgress(final Context context, final int messageResId, final DialogInterface.OnCancelListener onCancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(messageResId));
        dialog.setOnCancelListener(onCancelListener);
        dialog.show();
        return dialog;
    }
    
	/**
	 * Shows a modal progress indicator that cannot be cancelled.
	 *
	 * @param context			the context used to initialize the dialog
	 * @param messageResId		the dialog message string resource id
	 * @return the progress dialog object
	 */
    public static ProgressDialog showProgress(final Context context, final int messageResId) {
        final ProgressDialog dialog = new ProgressDialog(context);

        String message = context.getString(messageResId);

        // Neither back nor an outside touch can close this one; the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);

        dialog.show();

        return dialog;
    }
    
    public static void showNoConnectionToast(Context context) {
        showToast(context, R.string.no_connection_toast);
    }

    public static void showToast(Context context, int stringID, Object... args) {
        // A null context returns silently. The toast sits at the bottom, lifted by the
        // toast_separation dimension.
        if (context == null) return;

        String message = context.getString(stringID, args);

        int YOffset = context.getResources().getDimensionPixelSize(R.dimen.toast_separation);

        Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.BOTTOM, 0, YOffset);
        t.show();
    }
    
    private static void showDialog(CustomAlertBuilder errorDialog, final CustomAlertDialogWrapper[] wrapper) {
        // The dialog is stored in the holder before show so click handlers that read wrapper[0]
        // find it; the soft keyboard is requested visible on open.
        wrapper[0] = errorDialog.create();
        wrapper[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        wrapper[0].show();
        wrapper[0].bindPositiveButton();
	}
    
}
