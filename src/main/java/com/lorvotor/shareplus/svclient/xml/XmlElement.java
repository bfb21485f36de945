/*
 * Base for XML elements whose attributes live in a map and are written into start tags by the
 * subclasses' toXml methods.
 */
package com.lorvotor.shareplus.svclient.xml;

import java.util.HashMap;
import java.util.Map;

public abstract class XmlElement extends XmlNode {
  private HashMap<String, String> attributes;

  protected XmlElement() {
    attributes = new HashMap<>();
  }

  /**
   * The given map is stored, not copied, so setAttribute writes into the caller's map.
   */
  protected XmlElement(HashMap<String, String> attributes) {
    this.attributes = attributes;
  }

  public final void setAttribute(String name, String value) {
    attributes.put(name, value);
  }

  protected final String toStartTag(boolean selfClosing) {
    StringBuilder sb = new StringBuilder();
    sb.append("<").append(getElementName());
    // Each name and value is XML-escaped, and order follows HashMap iteration, so it is not fixed;
    // a null or empty map gives just the element name.
    if(attributes != null && !attributes.isEmpty()) {


      for(Map.Entry<String, String> entry : attributes.entrySet()) {
        String name = entry.getKey();
        String value = entry.getValue();

        sb.append(" ");
        sb.append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(name));
        sb.append("=\"");
        sb.append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(value));
        sb.append("\"");
      }
    }
    // Self-closing adds " /" before the final bracket, as in <FieldRef Name="x" />.
    if(selfClosing)
      sb.append(" /");

    sb.append(">");
    return sb.toString();
  }

  protected final String toEndTag() {
    StringBuilder sb = new StringBuilder();
    sb.append("</").append(getElementName()).append(">");
    return sb.toString();
  }




}
