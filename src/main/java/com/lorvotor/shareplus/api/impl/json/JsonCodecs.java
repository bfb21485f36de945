/*
 * Serializes content types, list field definitions, views and plain string maps to JSON and back.
 * Each kind has one shared codec instance, reached through static methods. Each list codec reads
 * or writes a JSON array of objects. Content types nest field definitions through the field codec
 * and addons through XmlDocumentCodec, so each format is defined in one place. Object members are
 * matched by name, so member order in the JSON does not matter when reading. putMap stores a map
 * as JSON text in Android ContentValues.
 */
package com.lorvotor.shareplus.api.impl.json;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ContentTypeAddon;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.ViewInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class JsonCodecs
{
	/**
	 * None of these codecs has fields, so a single instance of each serves every caller.
	 */
	private static final ItemCodec itemCodec = new ItemCodec();
	private static final FieldCodec fieldCodec = new FieldCodec();
	private static final ViewCodec viewCodec = new ViewCodec();
	private static final MapCodec mapCodec = new MapCodec();
	
	private static final XmlDocumentCodec xmlDocumentCodec = new XmlDocumentCodec();
	
	/**
	 * Each content type becomes an object with "attributes", "documentTemplate", "fields" and,
	 * when addons exist, "xmlDocuments" members.
	 */
	private static class ItemCodec extends JsonCodec<List<ContentType>>
	{
		@Override
		protected void write(JsonWriter json, List<ContentType> items) throws IOException
		{
			writeList(json, items);
		}

		@Override
		protected List<ContentType> read(JsonReader json) throws IOException
		{
			return readList(json);
		}
		
		/**
		 * Also called directly by other code in this class on a nested value, so it expects the
		 * reader to be positioned at an array rather than at a whole document.
		 */
		protected List<ContentType> readList(JsonReader json) throws IOException
		{
			List<ContentType> items = new ArrayList<ContentType>();
			
			json.beginArray();
			
			while (json.hasNext())
			{
				items.add(readItem(json));
			}
			
			json.endArray();
			
			return items;
		}
		
		private static ContentType readItem(JsonReader json) throws IOException
		{
			// fields and attrs stay null when their members are absent, while addons starts as an
			// empty list, so setAddons gets an empty list rather than null when "xmlDocuments" is
			// missing.
			List<ListFieldDef> fields = null;
			List<ContentTypeAddon> addons = new ArrayList<ContentTypeAddon>();
			Map<String, String> attrs = null;
			String url = null;
			
			json.beginObject();
			
			while (json.hasNext())
			{
				String name = json.nextName();
				if (name.equals("attributes"))
					attrs = readMap(json);
				else if (name.equals("documentTemplate"))
					url = readNullableString(json);
				else if (name.equals("fields"))
					fields = fieldCodec.readList(json);
				else if (name.equals("xmlDocuments"))
					addons = xmlDocumentCodec.readList(json);
			}
			
			json.endObject();
				
			// The item is built only after the whole object is consumed, because its ID comes from
			// the "ID" entry of "attributes", and that member may appear after the others.
			ContentType item = ContentType.create(attrs.get("ID"));
			// The "documentTemplate" string is handed to load together with the attribute map.
			item.load(attrs, url);
			item.setFields(fields);
			item.setAddons(addons);
			return item;
		}
		
		protected void writeList(JsonWriter json, List<ContentType> items) throws IOException
		{
			json.beginArray();
			
			for (ContentType item: items)
			{
				writeItem(json, item);
			}
			
			json.endArray();
		}
		
		/**
		 * Members are written in a fixed order: attributes, documentTemplate, fields, then
		 * xmlDocuments. readItem accepts them in any order.
		 */
		private static void writeItem(JsonWriter json, ContentType item) throws IOException
		{
			json.beginObject();
			json.name("attributes");
			writeMap(json, item.getProperties());
			json.name("documentTemplate").value(item.getUrl());
			json.name("fields");
			
			fieldCodec.writeList(json, item.getFields());
			
			// A null addon list leaves out the "xmlDocuments" member. readItem then keeps its
			// empty default, so null addons read back as an empty list.
			writeXmlDocument(json, item.getAddons());
			
			json.endObject();
		}

		private static void writeXmlDocument(JsonWriter json, List<ContentTypeAddon> addons) throws IOException
		{
			if (addons != null)
			{
				json.name("xmlDocuments");
				xmlDocumentCodec.writeList(json, addons);
			}
		}
	}
	
	/**
	 * Each field definition is stored as a flat JSON object of its attributes. Reading builds a
	 * fresh ListFieldDef and loads it from that map.
	 */
	private static class FieldCodec extends JsonCodec<List<ListFieldDef>>
	{
		@Override
		protected void write(JsonWriter json, List<ListFieldDef> fields) throws IOException
		{
			writeList(json, fields);
		}

		@Override
		protected List<ListFieldDef> read(JsonReader json) throws IOException
		{
			return readList(json);
		}
		
		/**
		 * ItemCodec calls this on the value of a "fields" member, so it works on a reader already
		 * inside an object, not only at the top level.
		 */
		protected List<ListFieldDef> readList(JsonReader json) throws IOException
		{
			List<ListFieldDef> fields = new ArrayList<ListFieldDef>();
			
			json.beginArray();
			
			while (json.hasNext())
			{
				Map<String, String> attrs = readMap(json);
				
				ListFieldDef field = new ListFieldDef();
				field.loadFromAttributes(attrs);
				fields.add(field);
			}
			
			json.endArray();
			
			return fields;
		}
		
		protected void writeList(JsonWriter json, List<ListFieldDef> fields) throws IOException
		{
			json.beginArray();
			
			for (ListFieldDef field: fields)
			{
				writeMap(json, field.getAttributes());
			}
			
			json.endArray();
		}
	}

	/**
	 * Each view is an object with "attributes" for its properties, "fields" for its field names
	 * and "orderby" for its view XML text.
	 */
	private static class ViewCodec extends JsonCodec<List<ViewInfo>>
	{
		@Override
		protected void write(JsonWriter json, List<ViewInfo> views) throws IOException
		{
			writeList(json, views);
		}

		@Override
		protected List<ViewInfo> read(JsonReader json) throws IOException
		{
			return readList(json);
		}
		
		protected List<ViewInfo> readList(JsonReader json) throws IOException
		{
			List<ViewInfo> views = new ArrayList<ViewInfo>();
			
			json.beginArray();
			
			while (json.hasNext())
			{
				views.add(readView(json));
			}
			
			json.endArray();
			
			return views;
		}
		
		private static ViewInfo readView(JsonReader json) throws IOException
		{
			// Any of the three members missing from the JSON is passed to load as null.
			Map<String, String> attrs = null;
			List<String> fields = null;
			String viewXml = null;
			
			json.beginObject();
			
			while (json.hasNext())
			{
				String name = json.nextName();
				if (name.equals("attributes"))
					attrs = readMap(json);
				else if (name.equals("fields"))
					fields = readStringList(json);
				else if (name.equals("orderby"))
					viewXml = readNullableString(json);
			}
			
			json.endObject();
			
			ViewInfo view = new ViewInfo();
			view.load(attrs, fields, viewXml);
			return view;
		}

		protected void writeList(JsonWriter json, List<ViewInfo> views) throws IOException
		{
			json.beginArray();
			
			for (ViewInfo view: views)
			{
				writeView(json, view);
			}
			
			json.endArray();
		}
		
		private static void writeView(JsonWriter json, ViewInfo view) throws IOException
		{
			json.beginObject();
			json.name("attributes");
			writeMap(json, view.getProperties());
			json.name("fields");
			writeStringList(json, view.getFieldNames());
			// The "orderby" member carries getViewXml, the same value readView passes back to load
			// as viewXml.
			json.name("orderby");
			json.value(view.getViewXml());
			json.endObject();
		}
	}
	
	/**
	 * Handles a single string map; the top-level JSON value must be an object.
	 */
	private static class MapCodec extends JsonCodec<Map<String, String>>
	{
		@Override
		protected void write(JsonWriter json, Map<String, String> map) throws IOException
		{
			writeMapValue(json, map);
		}

		@Override
		protected Map<String, String> read(JsonReader json) throws IOException
		{
			return readMapValue(json);
		}
		
		protected void writeMapValue(JsonWriter json, Map<String, String> map) throws IOException
		{
			writeMap(json, map);
		}
		
		protected Map<String, String> readMapValue(JsonReader json) throws IOException
		{
			return readMap(json);
		}
	}
	
	public static List<ContentType> itemsFromJson(String json)
	{
		return itemCodec.fromJson(json);
	}
	
	public static String itemsToJson(List<ContentType> items)
	{
		return itemCodec.toJson(items);
	}
	
	public static List<ListFieldDef> fieldsFromJson(String json)
	{
		return fieldCodec.fromJson(json);
	}
	
	public static String fieldsToJson(List<ListFieldDef> fields)
	{
		return fieldCodec.toJson(fields);
	}
	
	public static List<ViewInfo> viewsFromJson(String json)
	{
		return viewCodec.fromJson(json);
	}
	
	public static String viewsToJson(List<ViewInfo> views)
	{
		return viewCodec.toJson(views);
	}
	
	public static Map<String, String> mapFromJson(String json)
	{
		return mapCodec.fromJson(json);
	}
	
	public static String mapToJson(Map<String, String> value)
	{
		return mapCodec.toJson(value);
	}
	
	/**
	 * With a null map, putNull still adds the key with a null value, so the key is present in
	 * values either way.
	 */
	public static void putMap(ContentValues values, String key, Map<String, String> map)
	{
		if (map != null)
			values.put(key, mapToJson(map));
		else
			values.putNull(key);
	}
}
