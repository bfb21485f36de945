/*
 * Builds an AlertDialog whose whole body is one inflated layout, so the title, icon, message and
 * progress setters write into cached views of that layout rather than the platform's own. A
 * caller's view is only stored by setView and is attached in onCreate, either into the custom
 * frame or into a simple container that replaces the scroll view. When button listening is
 * enabled, show replaces the positive button's click handling so the dialog is not dismissed
 * automatically, and the listener recorded by setButton is called instead. Window focus flags can
 * be cleared on creation.
 */
package com.lorvotor.shareplus.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.shareplus.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Alert dialog with a custom layout for title, icon, message, progress and content.
 */
public class CustomAlertDialog extends AlertDialog {
    private final DialogViews views;
    /**
     * Listener per button constant, filled by setButton; null listeners are stored too. Only the
     * positive entry is ever read, at click time in show.
     */
    private Map<Integer, OnClickListener> buttonListeners = new HashMap<Integer, OnClickListener>();
    /**
     * Read once in show, so setButtonListenerEnabled must be called before show to take effect.
     */
    private boolean hasButtonListener;
    private boolean clearFlags;
    private boolean simpleLayout;

    public CustomAlertDialog(Context context) {
        this(context, false, false);
    }

    /**
     * The layout is inflated from textContext, while the dialog itself gets the theme wrapper; the
     * null parent means the layout's root params are not applied until the dialog attaches it.
     */
    public CustomAlertDialog(Context textContext, boolean useSimpleContainer, boolean clearFlags) {
        super(new ContextThemeWrapper(textContext, R.style.AppTheme));

        //inflate the custom dialog layout
        LayoutInflater inflater = (LayoutInflater) textContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.alert_dialog, null);

        // Chooses which container attachCustomView uses for the caller's view.
        simpleLayout = useSimpleContainer;
        this.clearFlags = clearFlags;

        //find and cache refs to the views
        views = new DialogViews();
        views.titleView = (TextView)contentView.findViewById(R.id.alertTitle);
        views.iconView = (ImageView) contentView.findViewById(R.id.alert_icon);
        views.messageView = (TextView)contentView.findViewById(R.id.message);
        views.progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        views.titleDivider = contentView.findViewById(R.id.titleDivider);

        //set the custom dialog as the content view
        super.setView(contentView);
    }

    @Override
    public final void setView(View view) {
        this.views.customView = view;
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Writes into the layout's own title view, not the window title.
        this.views.titleView.setText(title);
    }

    @Override
    public final void setIcon(int resId) {
        // The icon stays visible from here on; nothing hides it again.
        this.views.iconView.setImageResource(resId);
        this.views.iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void setMessage(CharSequence text) {
        // Null and empty text both hide the message view entirely instead of leaving a blank line.
        if (org.apache.commons.lang3.StringUtils.isEmpty(text)) {
            this.views.messageView.setVisibility(View.GONE);
        } else {
            this.views.messageView.setVisibility(View.VISIBLE);
            this.views.messageView.setText(text);
        }
    }

    @Override
    public void show() {
        // super.show must run first, because getButton only returns the buttons once the dialog
        // has been created.
        super.show();
        if (hasButtonListener) {
            //add custom listener so we can prevent auto-dismiss
            getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up on each click, so a later setButton for the positive button
                    // replaces what runs here.
                    OnClickListener listener = buttonListeners.get(BUTTON_POSITIVE);
                    if (listener != null) {
                        // The dialog argument is null here, so listeners must not use it.
                        listener.onClick(null, BUTTON_POSITIVE);
                    }
                }
            });
        }
    }

    @Override
    public void setButton(int whichButton, CharSequence text,
                          OnClickListener listener) {
        // The listener is still registered with the platform, which handles the click normally
        // when button listening is off.
        super.setButton(whichButton, text, listener);
        buttonListeners.put(whichButton, listener);
    }

    public final void setButtonListenerEnabled(boolean enabled) {
        hasButtonListener = enabled;
    }

    /**
     * The progress bar takes the divider's place; hideProgress swaps them back.
     */
    public final void showProgress() {
        this.views.titleDivider.setVisibility(View.GONE);
        this.views.progressBar.setVisibility(View.VISIBLE);
    }

    public final void hideProgress() {
        this.views.titleDivider.setVisibility(View.VISIBLE);
        this.views.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the window's views exist to be found.
        attachCustomView();
        if (clearFlags) {
            clearWindowFlags();
        }
    }

    private void attachCustomView() {
        Window window = getWindow();
        if (this.views.customView != null) {
            FrameLayout container;
            if (this.simpleLayout) {
                // The simple layout hides the scroll view and shows the separate simpleContainer
                // in its place.
                window.findViewById(R.id.scrollView).setVisibility(View.GONE);
                container = (FrameLayout)window.findViewById(R.id.simpleContainer);
                container.setVisibility(View.VISIBLE);
            } else {
                container = (FrameLayout)window.findViewById(R.id.custom);
            }
            container.addView(
                    this.views.customView,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // With no custom view, the whole custom panel is hidden.
            window.findViewById(R.id.customPanel).setVisibility(View.GONE);
        }
    }

    private void clearWindowFlags() {
        // Clearing both flags lets the window take focus and the input method, which text fields
        // inside a custom view need.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private static class DialogViews {
        private TextView titleView;
        private ImageView iconView;
        private TextView messageView;
        private ProgressBar progressBar;
        private View titleDivider;
        private View customView;
    }
}
