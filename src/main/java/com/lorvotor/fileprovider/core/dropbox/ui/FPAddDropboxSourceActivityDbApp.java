/*
 * Runs the Dropbox-app variant of the flow. On first creation it asks the presenter to start
 * authentication, which takes the user away from this activity. Each resume after the first asks
 * the presenter to finish authentication. The resume count is saved and restored so this still
 * holds across recreation.
 */
package com.lorvotor.fileprovider.core.dropbox.ui;

import android.os.Bundle;

public final class FPAddDropboxSourceActivityDbApp extends DropboxAuthBaseActivity {
    private int resumeCount;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // A recreated instance restores the count instead of starting the flow a second time.
        if (savedInstanceState == null) {
            resumeCount = 0;
            authPresenter.addSource(this, getDesiredUId(), getExtraUIds());
        } else {
            resumeCount = savedInstanceState.getInt("OnResumeCount");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("OnResumeCount", resumeCount);
    }

    @Override
    protected void onResuming() {
        resumeCount++;

        // Every resume after the first one completes the authentication.
        if (resumeCount != 1) {
            authPresenter.authenticate(getDesiredUId(), this);
        }
    }
}
