/*
 * Walks one parser through a SOAP-style document with XmlPullUtil: seekStartTag stops at whichever
 * of the named tags comes first, nextText reads an element's text and leaves the parser on its end
 * tag, and a seek that finds nothing runs to the end of the document.
 */
package com.lorvotor.shareplus.xmlparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class XmlPullUtilTest {

	private static XmlPullParser parse(String xml) throws XmlPullParserException {
		return XmlPullUtil.newParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void seeksTagsAndReadsTheirText() throws XmlPullParserException {
		XmlPullParser parser = parse("<soap:Envelope><soap:Body><r><ErrorCode>0x81020015</ErrorCode>"
				+ "<ErrorText/><Title>Docs</Title></r></soap:Body></soap:Envelope>");

		// ErrorCode comes before Title in the document, so the seek stops there although Title is
		// named first.
		assertTrue(XmlPullUtil.seekStartTag(parser, "Title", "ErrorCode"));
		assertTrue(XmlPullUtil.isStartTagNamed(parser, "ErrorCode"));
		assertEquals("0x81020015", XmlPullUtil.nextText(parser));
		assertTrue(XmlPullUtil.seekStartTag(parser, "ErrorText"));
		// An empty element gives null rather than an empty string.
		assertNull(XmlPullUtil.nextText(parser));
		assertTrue(XmlPullUtil.isEndTagNamed(parser, "ErrorText"));
		// soap:Body was already passed, so the seek moves on to Title.
		assertTrue(XmlPullUtil.seekStartTag(parser, "soap:Body", "Title"));
		assertEquals("Docs", XmlPullUtil.nextText(parser));
		assertFalse(XmlPullUtil.seekStartTag(parser, "Missing"));
		// The failed seek consumed the rest of the input.
		assertEquals(XmlPullParser.END_DOCUMENT, parser.getEventType());
	}
}
