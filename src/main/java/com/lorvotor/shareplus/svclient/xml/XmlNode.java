/*
 * Root type for the CAML builders, requiring each node to report the element name it writes.
 */
package com.lorvotor.shareplus.svclient.xml;

public abstract class XmlNode {
  public abstract String getElementName();
}
