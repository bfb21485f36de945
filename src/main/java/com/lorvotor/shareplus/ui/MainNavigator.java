/*
 * Navigation contract for the main screen: replacing or showing support fragments, opening or
 * checking URLs, showing a WebView, going back, and managing Loadable listeners.
 */
package com.lorvotor.shareplus.ui;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

public interface MainNavigator {

    void replaceFragment(Fragment fragment, String tag);

    void showFragment(Fragment fragment, String tag);

    void addListener(Loadable listener);

    void openUrl(String url);

    void removeListener(Loadable listener);

    boolean canOpen(String url);

    boolean isPreviewable(String url);

    boolean isDrawerOpen();

    void goBack();

    void showWebView(WebView webView);
}
