package com.lorvotor.fileprovider.core.dropbox;

/**
 * Utility to manipulate dropbox path strings.
 */
public final class PathUtils
{
	/**
	 * Concats a path to the end of another path.
	 */
	public static String concatPath(final String head, final String tail)
	{
		// Plain concatenation: no separator is added or collapsed, so "a/" + "/b" gives "a//b".
		return head + tail;
	}
	
	/**
	 * Returns a "folder path" for the specified base path.
	 */
	public static String asFolderPath(final String path)
	{
		return concatPath(path, "/");
	}
	
	/**
	 * Separates a path into "parts".
	 */
	public static PathParts parsePath(final String path)
	{
		// The path must contain "/". Without one, indexOf returns -1 and substring throws.
		int splitIndex = path.indexOf("/");
		
		String before = path.substring(0, splitIndex);
		// The remainder keeps its leading "/", so "Dropbox_x/docs" splits into "Dropbox_x" and
		// "/docs".
		String after = path.substring(splitIndex, path.length());
		
		int nameDelimiter = before.indexOf("_");
		// This is the text after the first "_". With no "_", the whole source id is returned.
		String name = before.substring(nameDelimiter + 1);
		
		String sourceId = before;
		String remainder = after;

		return new PathParts(sourceId, name, remainder);
	}
	
	/**
	 * Identifies whether we are at the root of a path.
	 */
	public static boolean isRootPath(final String path)
	{
		// split drops trailing empty strings, so both "Dropbox_x/" and "Dropbox_x" yield one part
		// and count as root.
		String[] parts = path.split("/");
		return parts.length == 1;
	}
	
	/**
	 * A set of path "parts".
	 */
	static final class PathParts
	{
		private String sourceId;
		private String name;
		private String path;
		
		PathParts(String sourceId, String name, String path)
		{
			this.sourceId = sourceId;
			this.name = name;
			this.path = path;
		}
		
		public String getSourceId()
		{
			return sourceId;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getPath()
		{
			return path;
		}
	}
}
