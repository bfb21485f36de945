package com.lorvotor.utils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Stores observers for a given event and provides notification when the event is published
 *
 */
public final class KeyedObserverRegistry implements ObserverRegistry {

	// Dictionary keys are the event names
	private HashMap<String, ObservableNotifier> observersByKey;

	/**
	 * Initializes a new, empty registry.
	 */
	public KeyedObserverRegistry() {
		// Holds one Observable per event name; removeObserver drops an entry once its last
		// observer is gone.
		this.observersByKey = new HashMap<String, KeyedObserverRegistry.ObservableNotifier>();
	}
	
	/**
	 * Adds an observer for a given event
	 * 
	 * @param eventName Name of the event
	 */
	@Override
	synchronized public void addObserver(String eventName, Observer observer) {
		
		//1. Try to get the observer collection for the given event
		ObservableNotifier observersForKey;
		// Observable ignores an observer it already holds, so adding the same observer twice to
		// one event still notifies it once.
		if (this.observersByKey.containsKey(eventName))
		{
			observersForKey = observersByKey.get(eventName);
		}
		else
		{
			// 2. Create the collection and add it to the registry if 
			//    there are no observers for the given event
			observersForKey = new ObservableNotifier();
			this.observersByKey.put(eventName, observersForKey);
		}

		// 3. Add the observer to the collection
		observersForKey.addObserver(observer);
	}

	/**
	 * Removes an observer for a given event
	 * 
	 * @param eventName Name of the event to remove observer from
	 */
	@Override
	synchronized public void removeObserver(String eventName, Observer observer) {
	
		// 1. Try to get the observer collection for the given event
		if (this.observersByKey.containsKey(eventName))
		{
			ObservableNotifier observersForKey = this.observersByKey.get(eventName);
			// 2. Remove the observer from the collection
			observersForKey.deleteObserver(observer);
			// 3. Remove the entire collection if there are no more observers
			if (observersForKey.countObservers() == 0)
			{
				this.observersByKey.remove(eventName);
			}
		}
	}

	/**
	 * Notifies all the observers listening to the specified event
	 * 
	 * @param eventName Name of the event
	 */
	@Override
	synchronized public void publish(String eventName, Object eventData) {
		
		// 1. If the event has observers
		if (this.observersByKey.containsKey(eventName))
		{
			// 2. Notify each observer in the collection
			ObservableNotifier observersForKey = this.observersByKey.get(eventName);
			// Observers run synchronously while this registry's lock is held. Calls back into the
			// registry from the same thread work because the lock is reentrant.
			observersForKey.publish(eventData);
		}
	}
	
	/**
	 * setChanged is required before each notify, because Observable skips notification unless the
	 * changed flag is set. notifyObservers clears the flag again.
	 */
	private class ObservableNotifier  extends Observable {
		public void publish(Object eventData) {
			setChanged();
			notifyObservers(eventData);
		}
	}
	
}
