/*
 * Holds one process-wide instance carrying four shared helpers: a listener registry, a model
 * factory, a setting resolver and an observer registry. Each helper is stored by its setter and
 * read back by its getter. Nothing fills the fields when the instance is built, so every getter
 * returns null until code elsewhere calls the matching setter, and callers must wire the instance
 * before reading from it.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.ui.model.OneDriveModelFactory;
import com.lorvotor.utils.ObserverRegistry;

/**
 * Registry object granting uniform access to shared helpers.
 */
public final class ApiRegistry {
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static ApiRegistry instance = new ApiRegistry();
    
    private ListenerRegistry listeners;
    private OneDriveModelFactory model;
    private SettingResolver resolver;
    private ObserverRegistry helper;

    public static ApiRegistry getInstance() {
        return instance;
    }

    public SettingResolver getResolver() {
        return resolver;
    }

    public void setResolver(SettingResolver resolver) {
        this.resolver = resolver;
    }

    public OneDriveModelFactory getModel() {
        return model;
    }

    public void setModel(OneDriveModelFactory model) {
        this.model = model;
    }

    public ObserverRegistry getHelper() {
        return helper;
    }

    public void setHelper(ObserverRegistry helper) {
        this.helper = helper;
    }

    public ListenerRegistry getListeners() {
        return listeners;
    }

    public void setListeners(ListenerRegistry listeners) {
        this.listeners = listeners;
    }
}
