package com.lorvotor.utils;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads properties from .plist files. The parsed output is key:value mappings.
 *
 */
public final class PListParser {

	/**
	 * Parses the given .plist file into a collection of Key:Value pairs
	 * 
	 * @param file .plist file to parse
	 * @return A collection of key:value pairs
	 */
	public static Map<String, Object> parse(File file) throws PListParserException {
		// A root of an unexpected type, or a result that is not a HashMap, fails a cast and
		// surfaces as PListParserException.
		try {
			com.dd.plist.NSDictionary root = (com.dd.plist.NSDictionary)com.dd.plist.PropertyListParser.parse(file);
			@SuppressWarnings("unchecked")
			HashMap<String,Object> map = (HashMap<String, Object>)root.toJavaObject();
			return map;
		}
		catch(Exception e) {
			// Every failure, including I/O and cast errors, is logged and rethrown with the
			// localized parse-error text. The original exception is kept as the cause.
			ExceptionLogger.logError("PListParser", e);
			// Catch anything that goes wrong and throw a generic exception
			throw new PListParserException(ResourceStrings.getString2(R.string.file_parse_error), e);
		}
	}

	/**
	 * Parses the given .plist stream into a collection of Key:Value pairs
	 * 
	 * @param inputStream .plist stream to parse
	 * @return A collection of key:value pairs
	 */
	public static Map<String, Object> parse(InputStream inputStream) throws PListParserException {
		try {
			// Same contract as the File overload.
			com.dd.plist.NSDictionary root = (com.dd.plist.NSDictionary)com.dd.plist.PropertyListParser.parse(inputStream);
			@SuppressWarnings("unchecked")
			HashMap<String,Object> map = (HashMap<String, Object>)root.toJavaObject();
			return map;
		}
		catch(Exception e) {
			ExceptionLogger.logError("PListParser", e);
			// Catch anything that goes wrong and throw a generic exception
			throw new PListParserException(ResourceStrings.getString2(R.string.file_parse_error), e);
		}
	}
	
}
