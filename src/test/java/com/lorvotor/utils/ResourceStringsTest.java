/*
 * Checks where ResourceStrings takes error text from: a status code with its own string, such as
 * 403, gets that string; another, such as 500, gets a generic text filled with the code and reason
 * phrase; an ErrorType gets its table entry, or null when it has none.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvotor.shareplus.api.ErrorType;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceStringsTest {

	@Before
	public void setUp() {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void errorTextComesFromTheStatusStringTheGenericOneOrTheErrorTypeTable() {
		assertEquals("Access to this resource is forbidden (HTTP 403).",
				ResourceStrings.getHttpErrorMessage(new BasicStatusLine(HttpVersion.HTTP_1_1, 403, "Forbidden")));
		assertEquals("The server answered with error 500 (Internal Server Error).",
				ResourceStrings.getHttpErrorMessage(new BasicStatusLine(HttpVersion.HTTP_1_1, 500, "Internal Server Error")));
		assertEquals("The server address could not be found.", ResourceStrings.getErrorMessage(ErrorType.UNKNOWN_HOST));
		assertEquals("The server could not complete the request.", ResourceStrings.getErrorMessage(ErrorType.REQUEST_FAILED));
		// FILE_NOT_FOUND_ERROR has no entry in this table, so a null message is a normal result.
		assertNull(ResourceStrings.getErrorMessage(ErrorType.FILE_NOT_FOUND_ERROR));
	}
}
