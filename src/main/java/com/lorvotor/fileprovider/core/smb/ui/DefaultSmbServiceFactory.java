/*
 * Builds the source creation service for the add-server screen by gathering its collaborators: the
 * item store from the core registry, the connection and source repository held by the SMB service
 * locator, a progress dialog bound to the given context, and a new path converter. The connection
 * is wrapped in a validator before being passed on. The locator should therefore hold its session
 * factory and source manager before createService runs, or the service receives nulls for them.
 */
package com.lorvotor.fileprovider.core.smb.ui;

import android.content.Context;

import com.lorvotor.fileprovider.core.ItemStore;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.ProgressDialogView;
import com.lorvotor.fileprovider.core.smb.SmbConnection;
import com.lorvotor.fileprovider.core.smb.SmbPathConverterImpl;
import com.lorvotor.fileprovider.core.smb.SourceRepository;
import com.lorvotor.fileprovider.core.smb.SmbSourceValidator;
import com.lorvotor.fileprovider.core.smb.SmbSourceValidatorImpl;

public final class DefaultSmbServiceFactory implements SmbServiceFactory {

    private DefaultSmbServiceFactory() {}
    /**
     * Created eagerly at class load, and the private constructor leaves getInstance as the only
     * way to obtain a factory.
     */
    private static final SmbServiceFactory instance = new DefaultSmbServiceFactory();
    public static SmbServiceFactory getInstance() {
        return instance;
    }

    @Override
    public SmbSourceService createService(Context context) {

        ItemStore dataStore = CoreRegistry.getInstance().getAuthHandler();
        SmbConnection sessFactory = SmbServiceLocator.getInstance().getSessionFactory();
        // A new progress dialog is made on each call and tied to the caller's context, so each
        // service shows its dialogs in the screen that created it.
        ProgressDialogView progressWh = new ProgressDialogView(context);
        SourceRepository srcMgr = SmbServiceLocator.getInstance().getSourceManager();
        SmbPathConverterImpl pathConv = new SmbPathConverterImpl();

        SmbSourceValidator addrVal = new SmbSourceValidatorImpl(sessFactory);
        return new SmbSourceServiceImpl(dataStore, addrVal, progressWh, srcMgr, pathConv);
    }
}
