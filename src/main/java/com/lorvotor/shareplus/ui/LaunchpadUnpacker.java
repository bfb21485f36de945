/*
 * Contract for detecting the bundled web dashboard archive and unpacking it into dashboard info.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;

import com.lorvotor.shareplus.logic.WebDashboardProcessor;

public interface LaunchpadUnpacker {

    boolean isBundlePresent(Context context);

    WebDashboardProcessor.DashboardInfo unpack(Context context);
}
