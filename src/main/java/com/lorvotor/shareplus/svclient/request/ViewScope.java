/*
 * Lists the Scope values that QueryOptions writes into ViewAttributes, each carrying its exact
 * attribute text.
 */
package com.lorvotor.shareplus.svclient.request;

public enum ViewScope {
  Default("Default"),
  Recursive("Recursive"),
  RecursiveAll("RecursiveAll");

  private String value;

  private ViewScope(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
