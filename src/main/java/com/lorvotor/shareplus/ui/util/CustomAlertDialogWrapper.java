/*
 * Builds a themed AlertDialog from the app's alert_dialog layout and wraps it so callers can later
 * toggle a loading bar and the positive button. CustomAlertBuilder gathers the title, message,
 * icon, custom view and up to three buttons. create() inflates the layout, fills or hides each
 * panel, and hands the dialog and some looked-up views to a new wrapper. The wrapper's button
 * methods use AlertDialog.getButton, which gives null before the dialog is shown, so show() must
 * come first.
 */
package com.lorvotor.shareplus.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.SPImageView;

public final class CustomAlertDialogWrapper
{
    public static final class CustomAlertBuilder
    {
        /**
         * Cancelable unless setCancelable(false) is called before create().
         */
        private boolean cancelable = true;
        /**
         * A button is added only if its setter was called; its text resource is used as given.
         */
        private boolean hasPositiveButton;
        private boolean hasNegativeButton;
        private boolean hasNeutralButton;
        private Context context;
        private CharSequence title;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View customView;
        /**
         * For these resource ids, 0 means "not set" and makes create() fall back or hide the
         * panel.
         */
        private int iconResId;
        private int messageResId;
        private int titleResId;
        private int positiveButtonText;
        private int negativeButtonText;
        private int neutralButtonText;

        public CustomAlertBuilder(Context context)
        {
            this.context = context;
        }
        
        public CustomAlertBuilder setTitleResId(final int resId)
        {
            this.titleResId = resId;
            return this;
        }

        public CustomAlertBuilder setTitle(final CharSequence title)
        {
            this.title = title;
            return this;
        }

        /**
         * Text and resource message exclude each other: setting one clears the other.
         */
        public CustomAlertBuilder setMessage(final CharSequence message)
        {
            this.message = message;
            this.messageResId = 0;
            return this;
        }

        public CustomAlertBuilder setMessageResId(final int resId)
        {
            this.messageResId = resId;
            this.message = null;
            return this;
        }

        public CustomAlertBuilder setCustomView(final View view)
        {
            this.customView = view;
            return this;
        }

        /**
         * The listener is also copied to the wrapper so bindPositiveButton can call it later.
         */
        public CustomAlertBuilder setPositiveButton(final int resId, final DialogInterface.OnClickListener listener)
        {
            hasPositiveButton = true;
            positiveButtonText = resId;
            positiveListener = listener;
            return this;
        }

        /**
         * Returns nothing, so it can't be chained like the other setters.
         */
        public void setNeutralButton(int btnText, DialogInterface.OnClickListener btnListener)
        {
            hasNeutralButton = true;
            neutralButtonText = btnText;
            neutralListener = btnListener;
        }

        public CustomAlertBuilder setNegativeButton(final int resId, final DialogInterface.OnClickListener listener)
        {
            hasNegativeButton = true;
            negativeButtonText = resId;
            negativeListener = listener;
            return this;
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            cancelListener = listener;
        }

        /**
         * Each call inflates a fresh layout and builds a new AlertDialog from the current
         * settings.
         */
        public CustomAlertDialogWrapper create()
        {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(this.context, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
            if (hasNegativeButton)
                builder.setNegativeButton(negativeButtonText, negativeListener);
            if (hasNeutralButton)
                builder.setNeutralButton(neutralButtonText, neutralListener);
            if (hasPositiveButton)
                builder.setPositiveButton(positiveButtonText, positiveListener);

            // A null listener is passed on as is when none was set.
            builder.setOnCancelListener(cancelListener);
            builder.setCancelable(cancelable);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alert = inflater.inflate(R.layout.alert_dialog, null);


            final TextView title = (TextView) alert.findViewById(R.id.alertTitle);
            // The title text wins over titleResId; with neither set, the whole top panel is
            // hidden.
            if (this.title != null)
            {
                title.setText(this.title);
            }
            else if (this.titleResId != 0)
            {
                title.setText(this.titleResId);
            }
            else
            {
                alert.findViewById(R.id.topPanel).setVisibility(View.GONE);
            }

            final TextView message = (TextView) alert.findViewById(R.id.message);
            if (this.message != null)
            {
                // The message is parsed as HTML, so "<b>Hi</b>" shows bold and characters such as
                // "<" or "&" in plain text are treated as markup.
                message.setText(Html.fromHtml(this.message.toString()));
            }
            else if (this.messageResId != 0)
            {
                message.setText(this.messageResId);
            }
            else
            {
                message.setVisibility(View.GONE);
            }

            final FrameLayout customPanel = (FrameLayout) alert.findViewById(R.id.customPanel);
            // The custom view fills the inner container. A view that already has a parent makes
            // addView throw IllegalStateException.
            if (this.customView != null)
            {
                FrameLayout customContainer = (FrameLayout) alert.findViewById(R.id.custom);
                customContainer.addView(this.customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            else
            {
                customPanel.setVisibility(View.GONE);
            }

            // Set the icon
            if (iconResId != 0)
            {
                // Shown only for a nonzero id; otherwise the icon keeps the visibility set in the
                // layout.
                SPImageView image = (SPImageView) alert.findViewById(R.id.alert_icon);
                image.setImageResource(iconResId);
                image.setVisibility(View.VISIBLE);
            }

            builder.setView(alert);

            AlertDialog dialog = builder.create();
            CustomAlertDialogWrapper cd = new CustomAlertDialogWrapper(dialog);
            // The progress bar and divider come from the same inflated layout, so setLoading acts
            // on this dialog's views.
            cd.positiveListener = this.positiveListener;
            cd.progressBar = (ProgressBar) alert.findViewById(R.id.progress_bar);
            cd.titleDivider = alert.findViewById(R.id.titleDivider);
            return cd;
        }

        /**
         * Same as create() followed by show() on the new wrapper.
         */
        public CustomAlertDialogWrapper show()
        {
            CustomAlertDialogWrapper dialog = this.create();
            dialog.show();
            return dialog;
        }

        public void setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
        }

        public CustomAlertBuilder setIconResId(final int resId) {
            this.iconResId = resId;
            return this;
        }
    }

    private AlertDialog dialog;
    private ProgressBar progressBar;
    private View titleDivider;
    /**
     * Set only by create(), from the builder's positive listener.
     */
    private DialogInterface.OnClickListener positiveListener;

    private CustomAlertDialogWrapper(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void show()
    {
        this.dialog.show();
    }

    public void dismiss()
    {
        this.dialog.dismiss();
    }

    public void setCanceledOnTouchOutside(boolean value)
    {
        this.dialog.setCanceledOnTouchOutside(value);
    }

    /**
     * Replaces the button's view click listener, so a tap no longer goes through the dialog's own
     * button handling. The builder's listener then gets null and 0 instead of the dialog and
     * BUTTON_POSITIVE. Call after show(), when getButton returns the button.
     */
    public void bindPositiveButton()
    {
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (positiveListener != null)
                {
                    positiveListener.onClick(null, 0);
                }
            }
        });
    }

    public void setPositiveEnabled(boolean enabled)
    {
        // Also needs the dialog shown and a positive button set, or getButton returns null.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    }

    /**
     * Swaps the title divider for an indeterminate progress bar. INVISIBLE keeps both views'
     * space, so the layout doesn't shift when loading toggles.
     */
    public void setLoading(boolean loading)
    {
        if (loading)
        {
            titleDivider.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
        else
        {
            titleDivider.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setIndeterminate(false);
        }
    }

    public Window getWindow()
    {
        return this.dialog.getWindow();
    }
}
