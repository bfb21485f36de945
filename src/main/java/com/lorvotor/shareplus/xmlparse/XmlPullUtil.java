package com.lorvotor.shareplus.xmlparse;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull-parser utility methods.
 * <p>
 * This class contains utility methods that make it more
 * convenient to deal with pull-parsers.
 */
public final class XmlPullUtil {

    /**
     * Searches for a start tag with one of the specified names.
     * 
     * @param parser The XML pull-parser
     * @param names The names of the tags to search for
     * @return <code>true</code> if tag found, otherwise <code>false</code>
     * @throws XmlPullParserException Upon error reading XML input
     */
    public static boolean seekStartTag(XmlPullParser parser, String... names) throws XmlPullParserException {
        // Stops at the first start tag whose name is in names. On false the parser is at
        // END_DOCUMENT. With an empty names array nothing matches, so the whole document is read.
        while (nextStartTag(parser)) {
            if (ArrayUtils.contains(names, parser.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Reads events until the next start tag on XML input */
    public static boolean nextStartTag(XmlPullParser parser) throws XmlPullParserException {
        int eventType;
        do {
            // An IOException from the stream escapes here unchecked, through nextEvent.
            eventType = nextEvent(parser);
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                return true;
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return false;
    }

    /** Detects if the specified parser is positioned at a start tag */
    public static boolean isStartTag(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG;
    }

    /** Detects if the specified parser is positioned at an end tag */
    public static boolean isEndTag(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG;
    }

    /**
     * Detects if the specified parser is positioned at a start tag with
     * the specified name
     */
    public static boolean isStartTagNamed(XmlPullParser parser, String name) throws XmlPullParserException {
        return isStartTag(parser) && parser.getName().equals(name);
    }

    /**
     * Detects if the specified parser is positioned at an end tag with
     * the specified name
     */
    public static boolean isEndTagNamed(XmlPullParser parser, String name) throws XmlPullParserException {
        return isEndTag(parser) && parser.getName().equals(name);
    }

    /**
     * Seeks a text event.
     * <p>This is done by reading events on the parser until we reach
     * an {@link XmlPullParser#TEXT} event of a character field,
     * until we reach an {@link XmlPullParser#END_TAG END_TAG} or
     * {@link XmlPullParser#END_DOCUMENT END_DOCUMENT} event.
     * <p>Commonly used when implementing
     * {@link #nextText(XmlPullParser)}
     *
     * @param parser The XML pull-parser
     * @return <code>true</code> if a text event has been found,
     *         otherwise <code>false</code>
     * @throws XmlPullParserException Upon error parsing XML input
     */
    public static boolean seekText(XmlPullParser parser) throws XmlPullParserException {
        int eventType;
        // The current event is checked first, so a parser already on TEXT returns true without
        // advancing. Text after the enclosing end tag is never reached, but text inside a child
        // element before it is.
        for (eventType = parser.getEventType();
             eventType != XmlPullParser.END_DOCUMENT &&
             eventType != XmlPullParser.END_TAG;
             eventType = nextEvent(parser)) {
            if (eventType == XmlPullParser.TEXT) {
                return true;
            }
        }
        return false;
    }

    /** Reads the next text on XML input */
    public static String nextText(XmlPullParser parser) throws XmlPullParserException {
        // Returns null when no text comes before the next end tag, as in <a/> or <a></a>.
        if (seekText(parser)) {
            return parser.getText();
        }
        return null;
    }

    /**
     * The IOException is rethrown unchecked so callers only declare XmlPullParserException. To
     * handle it they must catch Exception, because the compiler rejects catching IOException
     * around a call that does not declare it.
     */
    public static int nextEvent(XmlPullParser parser) throws XmlPullParserException {
        try {
            try {
                return parser.next();
            } catch (ArrayIndexOutOfBoundsException e) {
                // An AIOOBE from the parser is converted into an IOException.
                Log.e("igHttpClient", "Captured and converted AIOOBE");
                throw new IOException(e);
            }
        } catch (IOException e) {
            // IOExceptions are thrown on without being declared.
            throw XmlPullUtil.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Helper method for opening an XML pull parser for the specified data stream
     */
    public static XmlPullParser newParser(InputStream dataStream) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName returns the raw qualified name including any
        // prefix, so names passed to seekStartTag must include the prefix too.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the stream itself.
        parser.setInput(dataStream, null);
        return parser;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
