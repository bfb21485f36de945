/*
 * Holds a CAML OrderBy element as attributes plus an ordered list of sort fields, and writes it
 * back as XML.
 */
package com.lorvotor.shareplus.svclient.xml;

import java.util.ArrayList;
import java.util.HashMap;

public final class OrderBy extends XmlElement {
  private ArrayList<SortField> sortFields = new ArrayList<>();

  public OrderBy() {
    super();
  }

  public OrderBy(HashMap<String, String> attributes) {
    super(attributes);
  }

  public ArrayList<SortField> getSortFields() {
    return sortFields;
  }

  public void addSortField(SortField field) {
    sortFields.add(field);
  }

  public void setOverride(boolean o) {
    setAttribute("Override", Boolean.toString(o));
  }

  /**
   * Writes the start tag with its attributes, such as Override, then each FieldRef in the order
   * added, then the end tag.
   */
  public String toXml() {
    StringBuilder sb = new StringBuilder();
    sb.append(toStartTag(false));
    for(SortField field : sortFields) {
      sb.append(field.toXml());
    }
    sb.append(toEndTag());
    return sb.toString();
  }

  @Override
  public String getElementName() {
    return "OrderBy";
  }
}
