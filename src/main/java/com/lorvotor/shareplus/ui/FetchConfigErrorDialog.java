package com.lorvotor.shareplus.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.CustomAlertDialog;

/**
 * A dialog used when fetching the configuration fails.
 *
 * Use the {@link FetchConfigErrorDialog#newInstance(ErrorDialogListener, boolean)} factory method to
 * create the dialog fragment.
 */
public class FetchConfigErrorDialog extends DialogFragment {

    private static final String ARG_CLOSABLE = "closable";

    private boolean closable;

    /**
     * Listener notified when one of the dialog buttons is pressed.
     */
    public interface ErrorDialogListener {
        /**
         * Called when the retry button is pressed.
         */
        void onRetry();

        /**
         * Called when the close button is pressed.
         */
        void onClose();
    }

    private ErrorDialogListener listener;

    /**
     * Creates a new instance of {@link FetchConfigErrorDialog}.
     *
     * @param listener The listener to notify when a dialog button is pressed
     * @param closable When true a close button will be added.
     * @return A new instance of {@link FetchConfigErrorDialog}.
     */
    public static FetchConfigErrorDialog newInstance( ErrorDialogListener listener, boolean closable ) {
        FetchConfigErrorDialog fragment = new FetchConfigErrorDialog();
        fragment.closable = closable;
        Bundle args = new Bundle();
        args.putBoolean( ARG_CLOSABLE, closable );
        fragment.setArguments( args );
        fragment.setListener( listener );
        // The dialog cannot be dismissed by back or an outside touch. The user must pick one of
        // its buttons.
        fragment.setCancelable( false );
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog( Bundle savedInstanceState ) {
        if( getArguments() != null ) {
            closable = getArguments().getBoolean( ARG_CLOSABLE, closable );
        }
        CustomAlertDialog alertDialog = new CustomAlertDialog( getActivity() );
        alertDialog.setIcon( R.drawable.ic_error_general_small );
        alertDialog.setTitle( R.string.fetch_config_error_alert_title );
        alertDialog.setMessage( getString( R.string.fetch_config_error_alert_msg ) );
        // Retry is always offered. Its handler notifies the listener when one is available.
        alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.retry ), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                if( listener != null ) {
                    listener.onRetry();
                }
            }
        } );
        // Close is added only when the caller allows it. Otherwise retry is the only way out.
        if( closable ) {
            alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getResources().getString( R.string.close ), new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    if( listener != null ) {
                        listener.onClose();
                    }
                }
            } );
        }
        return alertDialog;
    }

    private void setListener( ErrorDialogListener listener ) {
        this.listener = listener;
    }

}
