package com.lorvotor.fileprovider.core.smb.ui;

import android.content.Context;

/**
 * A factory for source creation services.
 *
 */
public interface SmbServiceFactory {


    /**
     * The context is used by implementations that show progress dialogs.
     */
    SmbSourceService createService(Context context);
}
