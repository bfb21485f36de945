/*
 * Relays three named events from an ObserverRegistry to two groups of subscribers: item callbacks
 * get the edited SharePointItem and form listeners have dispose() called. The observers are
 * attached once, in the constructor, so only events posted after construction reach subscribers. A
 * form edit notifies item callbacks first and then form listeners. Both groups live in
 * copy-on-write lists, so each notification loop walks a snapshot and a subscriber may add or
 * remove itself mid-loop without a ConcurrentModificationException.
 */
package com.lorvotor.shareplus.api.impl;

import com.lorvotor.shareplus.api.Disposable;
import com.lorvotor.shareplus.api.ItemCallback;
import com.lorvotor.shareplus.api.ListenerRegistry;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.ObserverRegistry;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collection of listeners to be informed when an item was edited or a form changed.
 */
public final class DefaultChangeListenerHub implements ListenerRegistry
{
    private CopyOnWriteArrayList<ItemCallback> itemListeners = new CopyOnWriteArrayList<ItemCallback>();
    private CopyOnWriteArrayList<Disposable> formListeners = new CopyOnWriteArrayList<Disposable>();
    private ObserverRegistry eventBus;

    public DefaultChangeListenerHub(ObserverRegistry eventBus)
    {
        this.eventBus = eventBus;
        // The anonymous observers keep a reference to this hub, so the registry keeps the hub
        // reachable for as long as it holds them.
        registerObservers();
    }

    private void registerObservers()
    {
        eventBus.addObserver(
            "SharePoint::FormAdded",
            new Observer(){
                @Override
                public void update(Observable observable, Object data) {
                    DefaultChangeListenerHub.this.notifyFormListeners();
                }
            }
        );
        eventBus.addObserver(
            "SharePoint::ItemEdited",
            new Observer(){
                @Override
                public void update(Observable observable, Object data) {
                    // The event payload is cast to SharePointItem; a payload of any other type
                    // throws ClassCastException here.
                    DefaultChangeListenerHub.this.notifyItemListeners((SharePointItem) data);
                }
            }
        );
        eventBus.addObserver(
            "SharePoint::FormEdited",
            new Observer(){
                @Override
                public void update(Observable observable, Object data) {
                    DefaultChangeListenerHub.this.notifyItemListeners((SharePointItem) data);
                    DefaultChangeListenerHub.this.notifyFormListeners();
                }
            }
        );
    }

    private void notifyFormListeners() {
        for(Disposable listener: formListeners){
            listener.dispose();
        }
    }

    private void notifyItemListeners(SharePointItem item) {
        for(ItemCallback listener: itemListeners){
            listener.onItem(item);
        }
    }

    @Override
    public void addCallback(ItemCallback callback) {
        // contains uses equals, so registering the same callback twice leaves a single entry and
        // it is notified once per event.
        if(!itemListeners.contains(callback)){
            itemListeners.add(callback);
        }
    }

    @Override
    public void removeCallback(ItemCallback callback) {
        itemListeners.remove(callback);
    }

    @Override
    public void addListener(Disposable listener) {
        if(!formListeners.contains(listener)){
            formListeners.add(listener);
        }
    }

    @Override
    public void removeListener(Disposable listener) {
        formListeners.remove(listener);
    }
}
