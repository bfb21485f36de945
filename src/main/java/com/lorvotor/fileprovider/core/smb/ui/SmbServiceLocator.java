/*
 * Holds the shared collaborators for SMB source creation: the service factory used by the
 * add-server screen, and the session factory and source repository read by the default service
 * factory. Each field starts null and is filled only through its setter, so setup must set them
 * before they are read. A later set replaces the value for all subsequent callers.
 */
package com.lorvotor.fileprovider.core.smb.ui;

import com.lorvotor.fileprovider.core.smb.SmbConnection;
import com.lorvotor.fileprovider.core.smb.SourceRepository;

/**
 * A service provider that provides the entities for source creation service building.
 */
public final class SmbServiceLocator {

    private static SmbServiceLocator instance = new SmbServiceLocator();
    public static SmbServiceLocator getInstance() {
        return instance;
    }

    private SmbServiceFactory serviceFactory;
    public SmbServiceFactory getServiceFactory() {
        return serviceFactory;
    }
    public void setServiceFactory(SmbServiceFactory sf) {
        serviceFactory = sf;
    }

    private SmbConnection sessionFactory;
    public SmbConnection getSessionFactory() {
        return sessionFactory;
    }
    public void setSessionFactory(SmbConnection sf) {
        sessionFactory = sf;
    }

    private SourceRepository sourceManager;
    public SourceRepository getSourceManager() {
        return sourceManager;
    }
    public void setSourceManager(SourceRepository sm) {
        sourceManager = sm;
    }
}
