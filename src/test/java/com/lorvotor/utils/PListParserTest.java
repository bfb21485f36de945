/*
 * Checks PListParser: a property-list file whose root is a dictionary becomes a map of strings,
 * booleans, nested dictionaries as maps and arrays as object arrays. A stream whose root is an
 * array, or input that is no XML property list, is refused with a PListParserException carrying
 * the app's file-parse error text, which the test reads from the application's resources to
 * compare.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lorvotor.shareplus.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PListParserTest {

	/**
	 * The document carries an XML declaration and a DOCTYPE line, which the parser is expected to
	 * accept, and its dictionary mixes every value kind the test reads back.
	 */
	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ "<key>siteUrl</key><string>https://intranet.example.com/sites/team</string>\n"
			+ "<key>cacheEnabled</key><true/>\n"
			+ "<key>features</key><dict><key>search</key><false/></dict>\n"
			+ "<key>accounts</key><array><string>alice</string><string>bob</string></array>\n"
			+ "</dict></plist>\n";

	@Before
	public void setUp() {
		AppContextHolder.getInstance().initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void parseFileGivesTheDictionaryAsAMap() throws Exception {
		File file = File.createTempFile("config", ".plist");
		file.deleteOnExit();
		Files.write(file.toPath(), PLIST.getBytes(StandardCharsets.UTF_8));

		Map<String, Object> map = PListParser.parse(file);

		assertEquals("https://intranet.example.com/sites/team", map.get("siteUrl"));
		assertEquals(Boolean.TRUE, map.get("cacheEnabled"));
		assertEquals(Map.of("search", false), map.get("features"));
		// The array comes back as Object[], so it is wrapped in a list to compare by content.
		assertEquals(List.of("alice", "bob"), List.of((Object[]) map.get("accounts")));
	}

	@Test
	public void parseStreamRefusesWhatIsNoDictionaryPlist() {
		String parseError = RuntimeEnvironment.getApplication().getString(R.string.file_parse_error);
		String array = "<plist version=\"1.0\"><array><string>a</string></array></plist>";

		PListParserException notADict = assertThrows(PListParserException.class,
				() -> PListParser.parse(new ByteArrayInputStream(array.getBytes(StandardCharsets.UTF_8))));
		// Input that is not XML at all is refused with the same localized message as the array
		// root.
		PListParserException broken = assertThrows(PListParserException.class,
				() -> PListParser.parse(new ByteArrayInputStream("bplist00broken".getBytes(StandardCharsets.UTF_8))));

		assertEquals(parseError, notADict.getLocalizedMessage());
		assertEquals(parseError, broken.getLocalizedMessage());
	}
}
