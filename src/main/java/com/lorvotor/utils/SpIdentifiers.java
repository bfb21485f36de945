/*
 * Builds and reads colon-separated SharePoint keys such as "sp_item:<list>:<item>", "sp_web:<id>",
 * "sp_list:<id>" and "sp_item:add:<position>". Key kinds are told apart by prefix, and segments
 * are picked by position after split(":").
 */
package com.lorvotor.utils;

/**
 * Helpers for working with SharePoint object keys.
 *
 */
public final class SpIdentifiers {
	
	public static boolean isItemKey(String key) {
		return key.startsWith("sp_item");
	}
	
	public static boolean isWebKey(String key) {
		return key.startsWith("sp_web");
	}
	
	public static boolean isListKey(String key) {
		return key.startsWith("sp_list");
	}
	
	/**
	 * Keys with fewer than three segments throw ArrayIndexOutOfBoundsException.
	 */
	public static String getThirdSegment(String key) {
		final String[] tokens = key.split(":");
		
		return tokens[2];
	}
	
	public static String getSecondSegment(String key) {
		final String[] tokens = key.split(":");
		
		return tokens[1];
	}
	
	public static String getSecondSegmentOfWeb(String key) {
		final String[] tokens = key.split(":");
		
		return tokens[1];
	}
	
	public static String getSecondSegmentOfList(String key) {
		final String[] tokens = key.split(":");
		
		return tokens[1];
	}
	
	public static String toWebKey(String key){
		return "sp_web:" + key;
	}
	
	public static String toListKey(String key){
		return "sp_list:" + key;
	}
	
	/**
	 * True when the second segment is "add", as in "sp_item:add:3" from toAddItemKey.
	 */
	public static boolean isAddAction(String key) {
		String[] tokens = key.split(":");
		
		return  tokens.length > 1 && tokens[1].equals("add");
	}
	
	public static int getThirdSegmentAsInt(String key) {
		final String[] tokens = key.split(":");
		
		return Integer.valueOf(tokens[2]);
	}

	public static boolean isSpKey(final String key) {
		return key.startsWith("sp_");
	}
	
	public static String toItemKey(String listId, String itemId) {
		return "sp_item:" + listId + ":" + itemId ;
	}

	public static String toAddItemKey(int position) {
		return "sp_item:add:" + position;
	}

	/**
	 * Splits on '_' and parses the second token, so "row_12" gives 12; non-numeric text throws
	 * NumberFormatException.
	 */
	public static int getNumericSuffix(String id) {
		final String[] tokens = id.split("_");
		
		return Integer.valueOf(tokens[1]);
	}
	
}
