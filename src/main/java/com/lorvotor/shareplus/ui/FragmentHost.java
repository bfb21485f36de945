/*
 * Contract for a host that attaches fragments with a selection callback and refreshes results.
 */
package com.lorvotor.shareplus.ui;

import android.support.v4.app.Fragment;

public interface FragmentHost {

    public interface Callback {
        void onSelected();
    }

    void attachFragment(Fragment fragment, Callback selectionCallback);

    void refreshResults();
}
