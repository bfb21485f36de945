/*
 * Serializes a content type's addons as a JSON array of one-member objects, where the member name
 * selects the addon's codec, as in {"formsUrls": {...}}. Writing picks the codec from the addon's
 * runtime class, and reading picks it from the member name, so both lookups must agree. FormsUrls
 * is the only addon handled here. Other addon classes are left out when writing, and elements with
 * unknown names are skipped when reading. A FormsUrls value is stored as a flat string map under
 * six keys.
 */
package com.lorvotor.shareplus.api.impl.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lorvotor.shareplus.field.ContentTypeAddon;
import com.lorvotor.shareplus.field.FormsUrls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlDocumentCodec extends JsonCodec<List<ContentTypeAddon>>
{
	@Override
	protected void write(JsonWriter json, List<ContentTypeAddon> value) throws IOException
	{
		writeList(json, value);
	}

	@Override
	protected List<ContentTypeAddon> read(JsonReader json) throws IOException
	{
		return readList(json);
	}
	
	protected final void writeList(JsonWriter json, List<ContentTypeAddon> addons) throws IOException
	{
		json.beginArray();
		
		for (ContentTypeAddon addon: addons)
		{
			// Without a codec, the addon produces no array element at all, not even an empty
			// object.
			NamedCodec codec = codecFor(addon);
			if (codec != null)
			{
				json.beginObject();
				json.name(codec.name());
				codec.write(json, addon);
				json.endObject();
			}
		}
		
		json.endArray();
	}
	
	protected final List<ContentTypeAddon> readList(JsonReader json) throws IOException
	{
		ArrayList<ContentTypeAddon> addons = new ArrayList<ContentTypeAddon>();
		
		json.beginArray();
		
		while (json.hasNext())
		{
			json.beginObject();
			
			// Each element is read as exactly one member, because endObject below needs the object
			// to end right after that member's value.
			NamedCodec codec = codecForName(json.nextName());
			if (codec != null)
			{
				ContentTypeAddon addon = (ContentTypeAddon) codec.read(json);
				addons.add(addon);
			}
			else
			{
				// The value of an unknown name is skipped so that the reader still reaches the end
				// of the object, and the element adds nothing to the result.
				json.skipValue();
			}
			
			json.endObject();
		}
		
		json.endArray();
		
		return addons;
	}

	/**
	 * A new FormsUrlsCodec is made per call; it has no fields, so nothing carries over between
	 * elements.
	 */
	private NamedCodec codecFor(ContentTypeAddon addon)
	{
		NamedCodec codec = null;
		
		if (addon instanceof FormsUrls)
			codec = new FormsUrlsCodec();
		
		return codec;
	}

	private NamedCodec codecForName(String name)
	{
		NamedCodec codec = null;
		
		// This string must equal FormsUrlsCodec.name, or addons written by writeList would be
		// skipped when read back.
		if (name.equals("formsUrls"))
			codec = new FormsUrlsCodec();
		
		return codec;
	}
	
	/**
	 * Adds the member name under which an addon of this kind is wrapped in the array.
	 */
	private abstract static class NamedCodec<T extends ContentTypeAddon> extends JsonCodec<T>
	{
		protected abstract String name();
	}
	
	private static class FormsUrlsCodec extends NamedCodec<FormsUrls>
	{
		@Override
		protected void write(JsonWriter json, FormsUrls value) throws IOException
		{
			writeFormsUrls(json, value);
		}

		@Override
		protected FormsUrls read(JsonReader json) throws IOException
		{
			return readFormsUrls(json);
		}
		
		@Override
		public final String name()
		{
			return "formsUrls";
		}
		
		protected void writeFormsUrls(JsonWriter json, FormsUrls value) throws IOException
		{
			writeMap(json, toMap(value));
		}
		
		/**
		 * Any key missing from the object becomes a null constructor argument.
		 */
		protected FormsUrls readFormsUrls(JsonReader json) throws IOException
		{
			HashMap<String, String> map = readMap(json);
			
			return new FormsUrls
			(
				map.get("display"),
				map.get("edit"),
				map.get("new"),
				map.get("mobileDisplay"),
				map.get("mobileEdit"),
				map.get("mobileNew")
			);
		}
		
		/**
		 * These keys must match the ones readFormsUrls looks up. For example, getMobileEditUrl is
		 * stored as "mobileEdit" and comes back as the fifth constructor argument.
		 */
		private Map<String, String> toMap(FormsUrls value)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("display", value.getDisplayUrl());
			map.put("edit", value.getEditUrl());
			map.put("new", value.getNewUrl());
			map.put("mobileDisplay", value.getMobileDisplayUrl());
			map.put("mobileEdit", value.getMobileEditUrl());
			map.put("mobileNew", value.getMobileNewUrl());
			return map;
		}
	}
}
