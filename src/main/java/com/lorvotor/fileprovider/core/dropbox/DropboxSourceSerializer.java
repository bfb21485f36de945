/*
 * Converts Dropbox sources to and from a JSON object holding only the title and the OAuth2 token.
 * The identifier is not stored and is supplied by the caller when reading back. JSON errors
 * surface as an unchecked RuntimeException.
 */
package com.lorvotor.fileprovider.core.dropbox;

import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.core.SourceSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public final class DropboxSourceSerializer implements SourceSerializer
{
	@Override
	public SourceInfo2 deserialize(final String identifier, final String data)
	{
		DropboxSource result = deserialize2(identifier, data);
		return result;
	}

	@Override
	public String serialize(final SourceInfo2 baseSource)
	{
		DropboxSource source = (DropboxSource)baseSource;
		// The static type is DropboxSource, so this calls the overload below instead of recursing.
		String data = this.serialize(source);
		return data;
	}
	
	public String serialize(final DropboxSource source)
	{
		JSONObject object = new JSONObject();
		
		try
		{
			object.put("title", source.getTitle());
			object.put("oauth2", source.getOauth2Token());
		}
		catch (JSONException ex)
		{
			throw new RuntimeException(ex);
		}
		return object.toString();
	}

	public DropboxSource deserialize2(final String identifier, final String data)
	{
		DropboxSource source;
		String identity;
		String token;
		
		try
		{
			JSONObject object = new JSONObject(data);
			identity = object.getString("title");
			// getString throws when either key is absent.
			token = object.getString("oauth2");
		}
		catch (JSONException ex)
		{
			throw new RuntimeException(ex);
		}
		
		source = DropboxSources.newSource(identifier, identity, token);
		return source;
	}
}
