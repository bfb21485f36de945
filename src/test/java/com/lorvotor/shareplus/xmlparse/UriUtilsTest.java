/*
 * Checks how app URIs become HTTP ones: SPLUSS maps to https and splus to http, the query is
 * dropped from the result while its action parameter stays readable, a plain https URI is not an
 * app scheme, and a URI with no host gives null.
 */
package com.lorvotor.shareplus.xmlparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

	@Test
	public void appSchemesMapToHttpUris() {
		// Upper-case scheme with an escaped space in the path; the escape comes through the
		// conversion unchanged.
		Uri secure = Uri.parse("SPLUSS://portal.example/sites/a%20b/Doc.docx?action=view");
		assertTrue(UriUtils.isSharePlusScheme(secure));
		assertEquals(URI.create("https://portal.example/sites/a%20b/Doc.docx"), UriUtils.toHttpUri(secure));
		assertEquals("view", UriUtils.getAction(secure));

		assertEquals(URI.create("http://portal.example/x"), UriUtils.toHttpUri(Uri.parse("splus://portal.example/x")));
		assertFalse(UriUtils.isSharePlusScheme(Uri.parse("https://portal.example/x")));
		assertNull(UriUtils.toHttpUri(Uri.parse("splus://")));
	}
}
