package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.core.dropbox.ui.common.DropboxUi;

/**
 * Provides a GLOBAL service registry for Dropbox-specific FileProvider services.
 * <p/>
 * Components such as the {@link DropboxSourceStore} are registered in this class to make them globally available.
 */
public final class DropboxRegistry
{
	/**
	 * Created when the class loads. Every field stays null until its setter runs, so getters
	 * return null before registration.
	 */
	private static DropboxRegistry INSTANCE = new DropboxRegistry();
	
	private DropboxSourceStore sourceStore;
	private SourceManager sourceManager;
	
	private DropboxUi dropboxUi;
	
	public static DropboxRegistry getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Private, so getInstance returns the only instance.
	 */
	private DropboxRegistry()
	{
	}
	
	public DropboxSourceStore getSourceStore()
	{
		return sourceStore;
	}

	public void setSourceStore(final DropboxSourceStore sourceStore)
	{
		this.sourceStore = sourceStore;
	}

	public SourceManager getSourceManager()
	{
		return sourceManager;
	}

	public void setSourceManager(final SourceManager sourceManager)
	{
		this.sourceManager = sourceManager;
	}

	public DropboxUi getDropboxUi()
	{
		return dropboxUi;
	}

	public void setDropboxUi(final DropboxUi dropboxUi)
	{
		this.dropboxUi = dropboxUi;
	}
}
