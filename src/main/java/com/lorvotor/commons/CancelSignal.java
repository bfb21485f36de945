package com.lorvotor.commons;

import java.util.ArrayList;
import java.util.Collection;

/**
 * CancelSignal.
 * This class can be used for operation cancellation.
 * It has a cancel method that can be called to indicate that the operation should be aborted.
 */
public class CancelSignal {

	/**
	 * Created lazily by addCallback and emptied by cancel, so each callback runs at most once per
	 * cancel.
	 */
	private Collection<CancelCallback> callbacks;
	private boolean cancelled = false;

	/**
	 * Add callback.
	 * 
	 * @param x
	 *            - new callback
	 */
	public final synchronized void addCallback(CancelCallback x) {
		ensureCallbacks();
		callbacks.add(x);
		// A callback added after cancellation runs at once on the caller's thread, because cancel
		// will not visit it again.
		if (cancelled) {
			x.onCancel();
		}
	}

	/**
	 * Remove callback.
	 * 
	 * @param x
	 *            - callback to be removed
	 */
	public final synchronized void removeCallback(CancelCallback x) {
		ensureCallbacks();
		callbacks.remove(x);
	}

	/**
	 * Cancel the current operation (if any).
	 */
	public final synchronized void cancel() {
		// The flag never resets, so one signal serves one operation.
		cancelled = true;
		if (callbacks != null) {
			for (CancelCallback callback : new ArrayList<>(callbacks)) {
				// Callbacks run while this signal's lock is held.
				callback.onCancel();
			}
			callbacks.clear();
		}
	}

	private synchronized void ensureCallbacks() {
		if (callbacks == null) {
			callbacks = new ArrayList<>();
		}
	}

	/**
	 * Determine if the operation is cancelled.
	 * 
	 * @return true if cancelled
	 */
	public final synchronized boolean isCancelled() {
		return cancelled;
	}
}
