/*
 * Converts one value type to and from JSON text using Gson's streaming reader and writer.
 * Subclasses supply read and write. fromJson and toJson wrap those calls with an in-memory reader
 * or writer and rethrow any IOException as an unchecked RuntimeException. The static helpers cover
 * the shapes every codec here shares: string-to-string objects and string arrays, in which JSON
 * null values come back as Java null.
 */
package com.lorvotor.shareplus.api.impl.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lorvotor.utils.FileUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JsonCodec<T>
{
	/**
	 * Parses only as much as read consumes, and the subclass decides the top-level shape it
	 * expects, such as an array for the list codecs.
	 */
	public final T fromJson(String json)
	{
		JsonReader reader = new JsonReader(new StringReader(json));
		try
		{
			return read(reader);
		}
		catch (IOException e)
		{
			FileUtils.closeQuietly(reader);
			throw new RuntimeException(e);
		}
	}
	
	public final String toJson(T value)
	{
        StringWriter writer = new StringWriter();
        
        JsonWriter json = new JsonWriter(writer);
		try
		{
			write(json, value);
			// The writer buffers in memory, so the whole document is available as soon as write
			// returns.
			return writer.toString();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
		
	protected abstract void write(JsonWriter json, T value) throws IOException;

	protected abstract T read(JsonReader json) throws IOException;
	
	/**
	 * nextString rejects a JSON null, so the token is peeked first and a null is consumed with
	 * nextNull instead.
	 */
	protected static String readNullableString(JsonReader json) throws IOException
	{
		String value;
		
		if (json.peek() == JsonToken.NULL)
		{
			json.nextNull();
			value = null;
		}
		else
		{
			value = json.nextString();	
		}
		
		return value;
	}
	
	protected static HashMap<String, String> readMap(JsonReader json) throws IOException
	{
		HashMap<String, String> map = new HashMap<String, String>();
		
		json.beginObject();
		
		while (json.hasNext())
		{
			// If a key repeats, the last value read wins, because HashMap.put replaces the earlier
			// entry.
			map.put(json.nextName(), readNullableString(json));
		}
		
		json.endObject();
		
		return map;
	}
	
	protected static void writeMap(JsonWriter json, Map<String, String> map) throws IOException
	{
		json.beginObject();
		
		for (Map.Entry<String, String> entry: map.entrySet())
		{
			// A null map value is written as JSON null, which readMap turns back into a null
			// entry.
			json.name(entry.getKey()).value(entry.getValue());
		}
		
		json.endObject();
	}
	
	protected static List<String> readStringList(JsonReader json) throws IOException
	{
		List<String> list = new ArrayList<String>();
		
		json.beginArray();
		
		while (json.hasNext())
		{
			list.add(readNullableString(json));
		}
		
		json.endArray();
		
		return list;
	}
	
	protected static void writeStringList(JsonWriter json, List<String> list) throws IOException
	{
		json.beginArray();
		
		// Null elements are written as JSON null and read back as null by readStringList.
		for (String s: list)
		{
			json.value(s);
		}
		
		json.endArray();
	}
}
