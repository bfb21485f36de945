package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.lorvotor.shareplus.ui.MainNavigator;

/**
 * The command execution context, which holds the navigator
 * {@link MainNavigator} and the application context.
 */
public final class CommandContext {

    private MainNavigator host;
    private Context context;

    /**
     * Initializes a new instance of the {@link CommandContext} class.
     *
     * @param host is the {@link MainNavigator} used to navigate between views.
     * @param ctx  represents the application context used to retrieve resources.
     */
    public CommandContext(final MainNavigator host, final Context ctx) {
        this.host = host;
        context = ctx;
    }

    /**
     * Gets the {@link MainNavigator} used to navigate between views.
     *
     * @return Type {@link MainNavigator} describing the navigator.
     */
    public MainNavigator getHost() {
        // Returns the navigator passed to the constructor. navigate calls it directly, so it must
        // be non-null there.
        return host;
    }

    /**
     * Gets the application context.
     *
     * @return Type {@link Context}
     */
    public Context getContext() {
        // Returns the Context passed to the constructor unchanged.
        return context;
    }

    /**
     * Performs navigation to the specified fragment and a tag.
     *
     * @param fragment The fragment that we are navigating to.
     * @param tag      The fragment tag used for navigation.
     * @param back     Whether the fragment is shown rather than replacing the current one.
     */
    public void navigate(final Fragment fragment, final String tag, final boolean back) {
        // When back is true the fragment is shown through showFragment. Otherwise it replaces the
        // current fragment.
        if (back) {
            host.showFragment(fragment, tag);
        } else {
            host.replaceFragment(fragment, tag);
        }
    }
}
