/*
 * Process-wide registry that hands shared service objects to code that cannot receive them through
 * its constructor. The single instance is created when the class loads. Setters store a reference
 * and getters return it, with no defaults, copying or locking. Each getter therefore returns null
 * until its setter has run, and the last setter call wins, so wiring code has to call the setters
 * before anything reads them.
 */
package com.lorvotor.shareplus.recentdocs;

import com.lorvotor.http.HttpSessionFactory;
import com.lorvotor.shareplus.api.QueryStore;
import com.lorvotor.shareplus.api.ShareLauncher;
import com.lorvotor.shareplus.api.SourceList;
import com.lorvotor.shareplus.auth.CookieAuthenticator;
import com.lorvotor.shareplus.auth.session.SessionCallbacks;
import com.lorvotor.shareplus.logic.DocumentNamer;
import com.lorvotor.shareplus.reporter.ReportBuilder;
import com.lorvotor.shareplus.svclient.request2.AuthenticatorFactory;
import com.lorvotor.shareplus.ui.command.OpenCommandFactory;
import com.lorvotor.shareplus.ui.command.CommandRouter;

public final class AppServices {
    /**
     * Eager initialization means getInstance never returns null and needs no lazy creation path.
     */
    private static AppServices instance = new AppServices();
    /**
     * Typed as QueryStore, which RecentDocumentsStore in this package implements.
     */
    private QueryStore recentDocuments;
    private OpenCommandFactory panel;
    private AuthenticatorFactory serviceClient;
    private SourceList accountManager;
    private CommandRouter navigator;
    private DocumentNamer shareLogic;
    private ReportBuilder reporter;
    private ShareLauncher preferences;
    private SessionCallbacks uploader;
    private CookieAuthenticator fileProvider;
    private HttpSessionFactory httpClient;

    public static AppServices getInstance() {
        return instance;
    }

    public QueryStore getRecentDocuments() {
        return recentDocuments;
    }

    /**
     * Setters accept null, which clears the stored reference for every later reader.
     */
    public void setRecentDocuments(QueryStore recentDocuments) {
        this.recentDocuments = recentDocuments;
    }

    public void setPanel(OpenCommandFactory panel) {
        this.panel = panel;
    }

    public OpenCommandFactory getPanel() {
        return panel;
    }

    public void setServiceClient(AuthenticatorFactory serviceClient) {
        this.serviceClient = serviceClient;
    }

    public AuthenticatorFactory getServiceClient() {
        return serviceClient;
    }

    public void setAccountManager(SourceList accountManager) {
        this.accountManager = accountManager;
    }

    public SourceList getAccountManager() {
        return accountManager;
    }

    public void setNavigator(CommandRouter navigator) {
        this.navigator = navigator;
    }

    public CommandRouter getNavigator() {
        return navigator;
    }

    public void setShareLogic(DocumentNamer shareLogic) {
        this.shareLogic = shareLogic;
    }

    public DocumentNamer getShareLogic() {
        return shareLogic;
    }

    public ReportBuilder getReporter() {
        return reporter;
    }

    public void setReporter(ReportBuilder reporter) {
        this.reporter = reporter;
    }

    public ShareLauncher getPreferences() {
        return preferences;
    }

    public void setPreferences(ShareLauncher preferences) {
        this.preferences = preferences;
    }

    public SessionCallbacks getUploader() {
        return uploader;
    }

    public void setUploader(SessionCallbacks uploader) {
        this.uploader = uploader;
    }

    public CookieAuthenticator getFileProvider() {
        return fileProvider;
    }

    public void setFileProvider(CookieAuthenticator fileProvider) {
        this.fileProvider = fileProvider;
    }

    public HttpSessionFactory getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpSessionFactory httpClient) {
        this.httpClient = httpClient;
    }
}
