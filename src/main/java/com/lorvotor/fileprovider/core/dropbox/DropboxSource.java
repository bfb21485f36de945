/*
 * Adds an OAuth2 access token to a catalog source; the token is the one field here that stays
 * mutable.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;

/**
 * Represents a Dropbox source.
 */
public final class DropboxSource extends SourceInfo2
{
	private String oauth2Token;
	
	public DropboxSource(final String identifier, final String title, final SourceInfo info, final String displayName, final String oauth2Token)
	{
		super(identifier, title, info, displayName);
		
		this.oauth2Token = oauth2Token;
	}
	
	public String getOauth2Token()
	{
		return oauth2Token;
	}
	
	/**
	 * DropboxSourceManager.renameSource replaces the token through this setter and then persists
	 * the source.
	 */
	public void setOauth2Token(final String oauth2Token)
	{
		this.oauth2Token = oauth2Token;
	}
}
