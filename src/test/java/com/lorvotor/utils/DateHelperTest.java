/*
 * Checks DateHelper's ISO round trip in UTC, that its ISO and date formats keep ASCII digits under
 * an Arabic default locale, parseDate's today token and null results, and month-first slash dates.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {

	@Test
	public void isoTextRoundTripsThroughUtc() {
		Date date = DateHelper.parseIsoDate("2024-01-02T03:04:05Z");
		assertEquals(1704164645000L, date.getTime());
		assertEquals("2024-01-02T03:04:05Z", DateHelper.formatIso(date));
		assertNull(DateHelper.formatIso(null));
	}

	@Test
	public void isoTextKeepsLatinDigitsOnAnArabicDevice() throws Exception {
		Locale saved = Locale.getDefault();
		// The default locale is changed before the thread is created and restored in finally, so
		// later tests see the old one.
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			// Each thread builds its own formats, so a new thread builds them in this locale.
			final String[] text = new String[2];
			Thread thread = new Thread(() -> {
				text[0] = DateHelper.formatIso(new Date(1704164645000L));
				text[1] = DateHelper.formatDate(new Date(1704164645000L), false);
			});
			thread.start();
			thread.join();
			assertEquals("2024-01-02T03:04:05Z", text[0]);
			// formatDate with false is expected to give the same ISO layout; only the digit
			// pattern is checked.
			assertTrue(text[1].matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z"));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void parseDateHandlesTodayEmptyAndBadText() {
		long before = System.currentTimeMillis();
		// The today token gives the current time, so it must fall between the clock readings taken
		// before and after.
		Date today = DateHelper.parseDate("[TODAY]", true);
		assertTrue(today.getTime() >= before && today.getTime() <= System.currentTimeMillis());
		assertNull(DateHelper.parseDate("", true));
		assertNull(DateHelper.parseDate("yesterday", false));
		// Dash-separated text is not a slash date and gives null.
		assertNull(DateHelper.parseSlashDate("2024-01-02"));
		assertEquals("", DateHelper.formatMediumDate(null, true));
	}

	@Test
	public void slashDateIsMonthFirst() {
		Calendar calendar = Calendar.getInstance();
		// In "03/04" the first field is the month and the second the day.
		calendar.setTime(DateHelper.parseSlashDate("03/04/2024"));
		assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
		assertEquals(4, calendar.get(Calendar.DAY_OF_MONTH));
		assertEquals(2024, calendar.get(Calendar.YEAR));
	}
}
