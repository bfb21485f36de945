/*
 * Converts list field values between the flat strings stored in item JSON and typed Java objects.
 * parseItemFields decodes a JSON map, looks up each key's field definition under "ows_" plus the
 * key, and passes the text to parseFieldValue, which picks a parser by the resolved field type.
 * serializeMap goes the other way through toStringValue. Multi-value text uses the ";#" separator,
 * shared by joinPair, joinList, splitSeparated, splitToList and the substring helpers. Every
 * method is static and no state is kept.
 */
package com.lorvotor.utils;

import android.text.TextUtils;

import com.lorvotor.shareplus.api.impl.json.JsonCodecs;
import com.lorvotor.shareplus.field.DelimitedPair;
import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.PackedValue;
import com.lorvotor.shareplus.field.SpList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FieldValues {
	
	public static boolean parseBoolean(String s)
	{
		// Case-insensitive; only "1", "true" and "yes" count as true, so null, "" and "on" all
		// give false.
		return "1".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
	}
	
	/**
	 * A null string gives defaultResult; any other string goes to parseBoolean, so with a true
	 * default "no" still gives false.
	 */
	public static boolean parseBooleanOr(String s, boolean defaultResult)
	{
		boolean result;
		
		if (defaultResult) {
			result = s == null || parseBoolean(s);
		}
		else {
			result = s != null && parseBoolean(s);
		}
		
		return result;
	}
	
	/**
	 * Escapes only '.', '*' and '?' so the delimiter can be passed to split as a regex; other
	 * regex metacharacters go through unchanged.
	 */
	private static String escapeRegex(String s)
	{
		String result = s;
		if (result.contains("."))
			result = result.replaceAll("\\.", "\\\\.");
		if (result.contains("*"))
			result = result.replaceAll("\\*", "\\\\\\*");
		if (result.contains("?"))
			result = result.replaceAll("\\?", "\\\\\\?");
		
		return result;
	}
	
	/**
	 * Returns the token between the first and second delimiter, not the whole remainder:
	 * "7;#Ann;#x" with ";#" gives "Ann". Text without the delimiter comes back unchanged, and text
	 * ending in it, such as "Ann;#", gives "" because split drops trailing empty tokens. A null or
	 * empty string or delimiter gives "".
	 */
	public static String substringAfter(String delimiter, String string)
	{
		String result;
		
		if (TextUtils.isEmpty(string) == false && TextUtils.isEmpty(delimiter) == false) {
			if (delimiter != null) {
				if (string.contains(delimiter)) {
					String[] tokens = string.split(escapeRegex(delimiter));
					if (tokens.length > 0) {
						if (tokens.length > 1) {
							result = tokens[1];
						}
						else {
							result = "";
						}
					}
					else {
						// Text made only of delimiters splits into no tokens and is returned as it
						// is.
						result = string;
					}
				}
				else {
					result = string;
				}
			}
			else {
				result = string;
			}
		}
		else {
			result = "";
		}


		return result;
	}
	
	/**
	 * For example, "12;#Title" gives "Title", the reverse of joinPair.
	 */
	public static String afterSeparator(String string)
	{
		return substringAfter(";#", string);
	}
	
	public static String[] splitSeparated(String string)
	{
		return string.split(";#");
	}
	
	public static String afterComma(String string)
	{
		return substringAfter(",", string);
	}
	
	public static String joinPair(String name, String value)
	{
		return name + ";#" + value;
	}
	
	public static String joinList(java.util.List<String> items)
	{
		return org.apache.commons.lang3.StringUtils.join(items, ";#");
	}
	
	/**
	 * "a,b" gives "a"; null, empty or comma-only text gives null.
	 */
	public static String firstCommaToken(String text)
	{
		String result;

		if (!TextUtils.isEmpty(text))
		{
			String[] t = text.split(",");
			if (t.length >= 1) {
				result = t[0];
			}
			else {
				result = null;
			}
		}
		else
		{
			result = null;
		}

		return result;
	}
	
	/**
	 * Decodes HTML4 entities, e.g. "&amp;" becomes "&".
	 */
	public static String normalizeText(String s)
	{
		String result;

		if (!TextUtils.isEmpty(s)) {
			result = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(s);
		}
		else
		{
			result = "";
		}

		return result;
	}

	public static String stripTags(String text)
	{
		String result;

		if (!TextUtils.isEmpty(text))
		{
			// The lazy ".*?" ends each match at the nearest '>', so "<b>Hi</b>" becomes "Hi"
			// instead of losing everything between the first '<' and the last '>'.
			result = text.replaceAll("\\<.*?>", "");
		}
		else
		{
			result = "";
		}

		return result;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both give defaultValue.
	 */
	public static int parseIntOr(String text, int defaultValue) {
		int result;
		try {
			result = Integer.parseInt(text);
		}
		catch(NumberFormatException error) {
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * A key mapped to null is treated like a missing key.
	 */
	public static String getStringOr(final Map<String, String> map, final String key, final String defaultValue) {
		final String value = map.get(key);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * The Boolean form "1"/"0" and the ";#" list form match what parseFieldValue reads back. Null
	 * and types not listed, such as Long, give "".
	 */
	public static String toStringValue(Object o) {

		String result;
		if (o instanceof String) {
			result = (String)o;
		}
		else if (o instanceof Date) {
			Date date = (Date)o;
			result = DateHelper.formatIso(date);
		}
		else if (o instanceof Integer) {
			Integer i = (Integer)o;
			result = String.valueOf(i);
		}
		else if (o instanceof Double) {
			// Always six decimals: 2.5 gives "2.500000". The decimal separator is always a dot.
			DecimalFormat format = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.US));
			Double d = (Double)o;
			result = format.format(d.doubleValue());
		}
		else if (o instanceof Boolean) {
			Boolean b = (Boolean)o;
			result = b.booleanValue() ? "1" : "0";
		}
		else if (o instanceof List<?>) {
			List<String> items = (List<String>)o;
			result = FieldValues.joinList(items);
		}
		else if (o instanceof PackedValue) {
			PackedValue pv = (PackedValue)o;
			result = pv.toPackedString();
		}
		else {
			result = "";
		}
		
		return result;
	}
	
	public static Map<String, String> toStringMap(Map<String, Object> from)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		for(Map.Entry<String, Object> entry : from.entrySet()) {
			result.put(entry.getKey(), toStringValue(entry.getValue()));
		}
		
		return result;
	}
	
	/**
	 * Every value is turned into a string first, so the JSON holds only strings, as
	 * parseItemFields expects.
	 */
	public static String serializeMap(Map<String, Object> item) {
		Map<String, String> map = FieldValues.toStringMap(item);
		return JsonCodecs.mapToJson(map);
	}

	/**
	 * Empty text gives null; malformed text prints a stack trace and also gives null.
	 */
	private static Object parseIntegerOrNull(String text)
	{
		Integer result;
		
		if (!TextUtils.isEmpty(text)) {
			try {
				result = Integer.parseInt(text);
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
				result = null;
			}
		}
		else {
			result = null;
		}
		
		return result;
	}
	
	private static Object parseDoubleOrNull(String text)
	{
		Double result;
		
		if (!TextUtils.isEmpty(text)) {
			try {
				result = Double.parseDouble(text);
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
				result = null;
			}
		}
		else {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Only the exact string "1" is true, so "true" gives false, unlike parseBoolean; empty text
	 * gives false and only null gives null.
	 */
	private static Object parseBooleanOrNull(String text)
	{
		Boolean result;
		
		if (text != null) {
			result = Boolean.valueOf("1".equals(text));
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Splits on ";#" and drops a leading empty token, so ";#a;#b;#" gives [a, b]; null or empty
	 * text gives an empty list.
	 */
	public static Object splitToList(String text)
	{
		ArrayList<String> strings = new ArrayList<String>();
		if (text != null) {
			strings.addAll(Arrays.asList(text.split(";#")));
			if (strings.size() > 0 && strings.get(0).equals("")) {
				strings.remove(0);
			}
			int index = strings.size() - 1;
			if (strings.size() > 0 && strings.get(index).equals("")) {
				strings.remove(index);
			}
		}

		return strings;
	}

	private static Object parseUser(String value)
	{
		Object result;
		if (TextUtils.isEmpty(value) == false) {
			result = DelimitedPair.parse(value);
		}
		else {
			result = null;
		}
		return result;
	}
	
	/**
	 * A null field gives null whatever the text; String fields return the text as it is, and types
	 * not listed give null.
	 */
	public static Object parseFieldValue(String text, ListFieldDef field) {
		Object result;
		if (field != null) {
			FieldTypeResolver.FieldType fieldType = FieldTypeResolver.resolveType(field);
			switch(fieldType) {
				case Date:
					result = DateHelper.parseIsoDate(text);
					break;
				case Boolean:
					result = parseBooleanOrNull(text);
					break;
				case Double:
					result = parseDoubleOrNull(text);
					break;
				case Integer:
					result = parseIntegerOrNull(text);
					break;
				case User:
					result = parseUser(text);
					break;
				case StringArray:
					result = splitToList(text);
					break;
				case String:
					result = text;
					break;
				default:
					result = null;
					break;
			}
		}
		else {
			result = null;
			text = null;
		}
				
		return result;
	}
	
	/**
	 * The field is looked up as "ows_Title" for the JSON key "Title", but the value is stored
	 * under the plain key; a key with no matching field still gets an entry, with a null value.
	 */
	public static Map<String, Object> parseItemFields(String fieldsJson, SpList list) {
		Map<String, Object> fieldValues = new HashMap<String, Object>();

		Map<String, String> map = JsonCodecs.mapFromJson(fieldsJson);
		
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			ListFieldDef field = CollectionUtils.findFieldByName("ows_" + key, list.getFields());
			
			Object value = FieldValues.parseFieldValue(entry.getValue(), field);
			fieldValues.put(key, value);
		}
		
		return fieldValues;
	}
}
