package com.lorvotor.fileprovider.core.dropbox;

/**
 * Factories that turn a bare name such as "work" into a source with id "Dropbox_work".
 */
public final class DropboxSources
{
	/**
	 * Creates a dropbox source from a name and a title.
	 */
	public static DropboxSource createSource(final String name, final String title, final String oauth2Token)
	{
		String identifier = buildSourceId(name);
		DropboxSource source = newSource(identifier, title, oauth2Token);
		
		return source;
	}
	
	/**
	 * Creates a new {@link DropboxSource} instance.
	 */
	public static DropboxSource newSource(final String identifier, final String title, final String oauth2Token)
	{
		// The root folder path, for example "Dropbox_work/", is passed as the display name.
		DropboxSource source = new DropboxSource(identifier, title, DropboxSourceType.DROPBOX, buildRootPath(identifier), oauth2Token);
		return source;
	}
	
	/**
	 * Retrieves the part of a dropbox source's name after the "_" delimiter: the account's uid.
	 */
	public static String getSourceName(final DropboxSource source)
	{
		String name = source.getKey();
		int pivot = name.indexOf("_");
		// "Dropbox_work" gives "work". With no "_", the whole name is returned.
		String identifier = name.substring(pivot + 1);

		return identifier;
	}
	
	private static String buildSourceId(final String name)
	{
		// "work" becomes "Dropbox_work".
		return String.format("%s%s%s", "Dropbox", "_", name);
	}
	
	private static String buildRootPath(final String sourceId)
	{
		return PathUtils.asFolderPath(sourceId);
	}
}
