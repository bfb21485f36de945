/*
 * Represents one FieldRef in an OrderBy, keeping its name and sort direction both as fields and as
 * XML attributes.
 */
package com.lorvotor.shareplus.svclient.xml;

import java.util.HashMap;

public final class SortField extends XmlElement {
  private String name;
  private boolean ascending;

  public SortField(final String name, final boolean ascending) {
    super(new HashMap<String, String>() {{
      put("Name", name);
      put("Ascending", String.valueOf(ascending));
    }});

    this.name = name;
    this.ascending = ascending;
  }

  public SortField(HashMap<String, String> attributes) {
    super(attributes);

    this.name = attributes.get("Name");
    // A missing Ascending attribute means ascending; any value other than a case-insensitive true
    // means descending.
    this.ascending = attributes.get("Ascending") == null
                                || Boolean.parseBoolean(attributes.get("Ascending"));
  }

  /**
   * Always self-closing, for example <FieldRef Name="Title" Ascending="false" />, with attribute
   * order taken from the map.
   */
  public String toXml() {
    return toStartTag(true);
  }

  @Override
  public String getElementName() {
    return "FieldRef";
  }

  public String getName() {
    return name;
  }


  public boolean isAscending() {
    return ascending;
  }

}
