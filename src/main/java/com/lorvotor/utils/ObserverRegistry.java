package com.lorvotor.utils;

import java.util.Observer;

/**
 * Stores observers for a given event and provides notification when the event is published
 *
 */
public interface ObserverRegistry {

	/**
	 * Contract for named-event publish and subscribe built on java.util.Observer.
	 */
	public abstract void publish(String eventName, Object data);

	public abstract void addObserver(String eventName, Observer observer);

	public abstract void removeObserver(String eventName, Observer observer);

}
