/*
 * Contract for a source that reports whether it is active and tells registered listeners of
 * changes.
 */
package com.lorvotor.transfer;

public interface ActiveStateSource {

	void addListener(ActiveListener active);

	void removeListener(ActiveListener active);

	boolean isActive();
}
