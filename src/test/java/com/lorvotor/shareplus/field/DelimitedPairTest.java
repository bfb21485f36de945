/*
 * Checks that DelimitedPair.parse accepts only a value with exactly two non-empty parts split by
 * ";#", returning null otherwise, and that packing gives back the parsed text.
 */
package com.lorvotor.shareplus.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelimitedPairTest {

	@Test
	public void onlyTwoPartValuesParse() {
		assertEquals("12;#Jane Doe", DelimitedPair.parse("12;#Jane Doe").toPackedString());
		assertNull(DelimitedPair.parse("12;#"));
		assertNull(DelimitedPair.parse("1;#a;#b"));
		assertEquals("", new DelimitedPair("").toPackedString());
	}
}
