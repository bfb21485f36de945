/*
 * Checks that LcidLocales maps numeric LCIDs to locales with a language only, a language and
 * country, or a variant as well, and throws UtilsException for an LCID it has no entry for.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Locale;

import org.junit.Test;

public class LcidLocalesTest {

	@Test
	public void mapsLcidsToLocales() throws UtilsException {
		LcidLocales locales = new LcidLocales();
		assertEquals(Locale.US, locales.getLocale((short) 1033));
		assertEquals(new Locale("de", "AT"), locales.getLocale((short) 3079));
		assertEquals(new Locale("pl"), locales.getLocale((short) 1045));
		assertEquals(new Locale("no", "NO", "NY"), locales.getLocale((short) 2068));
		assertEquals(new Locale("sr", "CS"), locales.getLocale((short) 3098));
	}

	@Test
	public void unknownLcidThrows() {
		assertThrows(UtilsException.class, () -> new LcidLocales().getLocale((short) 9999));
	}
}
