/*
 * Unpacks the launchpad.web.zip asset into the app's dashboard directory with
 * WebDashboardProcessor and caches the resulting info. unpack opens the asset stream, gives it and
 * the target directory to the processor, and closes the stream afterwards; isBundlePresent only
 * lists the assets root.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.logic.WebDashboardProcessor;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.PathUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class LaunchpadUnpackerImpl implements LaunchpadUnpacker {

    /**
     * Set by the first unpack, whether it succeeded or failed, and returned by every later call.
     */
    private WebDashboardProcessor.DashboardInfo cachedResult;


    @Override
    public synchronized WebDashboardProcessor.DashboardInfo unpack(final Context context) {

        // Together with the synchronized method, this check lets concurrent callers trigger at
        // most one unpack.
        if (cachedResult == null){

            try {
                cachedResult = unpackWithStream(context);
            }
              catch (final IOException e){
                // An IOException becomes a failed info with a formatted message, and because it is
                // cached, later calls do not retry.
                cachedResult = new WebDashboardProcessor.DashboardInfo(false, context.getResources().getString(R.string.unpack_error_message, e.toString()), null);
            }
         }

        return cachedResult;
    }

    private WebDashboardProcessor.DashboardInfo unpackWithStream(final Context context) throws IOException {

        InputStream in = null;
        try {
            in = openBundleStream(context);
            return unpackStream(context, in);
        }
         finally {
            // Closed in finally so the asset stream is released whether unpacking returns or
            // throws.
            FileUtils.closeQuietly((Closeable) in);
        }
    }

    @Override
    public boolean isBundlePresent(final Context context){
        boolean result;
        try {
            List<String> assetList = Arrays.asList(context.getAssets().list(""));
            result = assetList.contains("launchpad.web.zip");
        }
        catch (IOException e) {
            // A listing failure is logged and reported as a missing bundle.
            ExceptionLogger.logError("DashboardManager", e);
            result = false;
        }
        return result;
    }

    private InputStream openBundleStream(final Context context) throws IOException{
        return context.getAssets().open("launchpad.web.zip");
    }

    private WebDashboardProcessor.DashboardInfo unpackStream(final Context context, final InputStream in){

        final File dashboardDir = new File(PathUtils.getDashboardDir(context));

        final WebDashboardProcessor processor = new WebDashboardProcessor(context, in, dashboardDir);
        return processor.getInfo();
    }
}
