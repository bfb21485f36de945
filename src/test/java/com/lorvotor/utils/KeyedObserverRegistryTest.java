/*
 * Checks that KeyedObserverRegistry keeps observers per event key: publishing reaches only that
 * key's observers, adding the same observer twice still delivers once, an unknown key reaches
 * none, and a removed observer gets nothing until added again.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;

public class KeyedObserverRegistryTest {

	@Test
	public void publishReachesOnlyObserversOfThatEvent() {
		ObserverRegistry registry = new KeyedObserverRegistry();
		List<Object> saved = new ArrayList<>();
		List<Object> deleted = new ArrayList<>();
		Observer onSaved = (o, data) -> saved.add(data);
		registry.addObserver("saved", onSaved);
		registry.addObserver("saved", onSaved);
		registry.addObserver("deleted", (o, data) -> deleted.add(data));

		registry.publish("saved", "a");
		registry.publish("saved", "b");
		registry.publish("other", "x");
		assertEquals(List.of("a", "b"), saved);
		assertEquals(List.of(), deleted);

		registry.removeObserver("saved", onSaved);
		registry.publish("saved", "c");
		registry.addObserver("saved", onSaved);
		registry.publish("saved", "d");
		// "c" is missing because it was published while onSaved was removed.
		assertEquals(List.of("a", "b", "d"), saved);
	}
}
