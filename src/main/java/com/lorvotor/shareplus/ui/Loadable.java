/*
 * Listener with refresh and dismiss hooks, registered through MainNavigator.addListener.
 */
package com.lorvotor.shareplus.ui;

public interface Loadable {
    void onRefresh();
    void onDismiss();
}
