/*
 * Checks ReferenceCodecImpl round trips and rejections. encode with version 0 gives a string
 * starting "01|" that differs between calls for the same value, yet each decodes back to the
 * value, including the empty string. decode returns null for null and throws
 * IllegalArgumentException for input without the prefix or with an undecodable body.
 */
package com.lorvotor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferenceCodecImplTest {

	private final ReferenceCodec codec = new ReferenceCodecImpl();

	@Test
	public void encodedReferenceDecodesToTheOriginal() {
		String first = codec.encode(0, "s3cret pass|wörd");
		String second = codec.encode(0, "s3cret pass|wörd");

		assertTrue(first.startsWith("01|"));
		// Two encodings of one value differ, so tests cannot compare encoded strings directly.
		assertNotEquals(first, second);
		assertEquals("s3cret pass|wörd", codec.decode(first));
		assertEquals("s3cret pass|wörd", codec.decode(second));
		assertEquals("", codec.decode(codec.encode(0, "")));
	}

	@Test
	public void decodePassesNullAndRejectsForeignReferences() {
		assertNull(codec.decode(null));
		String encoded = codec.encode(0, "value");
		// substring(3) strips the "01|" prefix, leaving a body that decode must refuse.
		assertThrows(IllegalArgumentException.class, () -> codec.decode(encoded.substring(3)));
		assertThrows(IllegalArgumentException.class, () -> codec.decode("01|" + "abc"));
	}
}
