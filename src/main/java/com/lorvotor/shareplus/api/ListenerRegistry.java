package com.lorvotor.shareplus.api;

/**
 * The interface for the registry where <code>Disposable</code> instances and 
 * <code>ItemCallback</code> objects are stored.
 *
 */
public interface ListenerRegistry {
    /**
     * Stores a <code>Disposable</code> instance in the registry.
     * @param l: the <code>Disposable</code> instance to place in the registry.
     */
    void addListener(Disposable l);
    /**
     * Removes a <code>Disposable</code> instance from the registry.
     * @param l: the <code>Disposable</code> instance to be removed.
     */
    void removeListener(Disposable l);
    /**
     * Places an <code>ItemCallback</code> instance in the registry.
     * @param l: the <code>ItemCallback</code> instance to store in the registry.
     */
    void addCallback(ItemCallback l);
    /**
     * Removes an <code>ItemCallback</code> instance from the registry.
     * @param l: the <code>ItemCallback</code> instance to remove from the registry.
     */
    void removeCallback(ItemCallback l);
}
