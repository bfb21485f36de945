/*
 * Checks that keys built by SpIdentifiers are recognised by the matching predicates and split back
 * into their parts: an item key yields its list id as second segment and item id as third, an add
 * key its number as an int, and web and list keys their own ids; getNumericSuffix reads 12 from
 * "x_12".
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpIdentifiersTest {

	@Test
	public void builtKeysAreRecognisedAndTakenApart() {
		String item = SpIdentifiers.toItemKey("{list-1}", "17");
		assertTrue(SpIdentifiers.isItemKey(item));
		assertTrue(SpIdentifiers.isSpKey(item));
		assertFalse(SpIdentifiers.isAddAction(item));
		assertEquals("{list-1}", SpIdentifiers.getSecondSegment(item));
		assertEquals("17", SpIdentifiers.getThirdSegment(item));

		String add = SpIdentifiers.toAddItemKey(3);
		assertTrue(SpIdentifiers.isAddAction(add));
		assertEquals(3, SpIdentifiers.getThirdSegmentAsInt(add));

		String web = SpIdentifiers.toWebKey("w1");
		assertTrue(SpIdentifiers.isWebKey(web));
		assertFalse(SpIdentifiers.isListKey(web));
		assertEquals("w1", SpIdentifiers.getSecondSegmentOfWeb(web));
		assertEquals("l1", SpIdentifiers.getSecondSegmentOfList(SpIdentifiers.toListKey("l1")));
		assertEquals(12, SpIdentifiers.getNumericSuffix("x_12"));
	}
}
