/*
 * Collects the queryOptions content for list queries: named options, a paging position and a view
 * scope, each stored as ready-made XML text. Setters return this so calls chain, and a later
 * setter call replaces the earlier paging or scope.
 */
package com.lorvotor.shareplus.svclient.request;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public final class QueryOptions {
  private String viewAttributes;
  private String paging;
  private ArrayList<Map.Entry<String, String>> options = new ArrayList<>();

  public QueryOptions() {

  }

  public QueryOptions setViewScope(ViewScope scope) {
    viewAttributes = "<ViewAttributes Scope=\"" + scope.getValue() + "\"/>";
    return this;
  }

  /**
   * The position token is XML-escaped because it lands inside an attribute value.
   */
  public QueryOptions setNextPosition(String position) {
    paging = "<Paging ListItemCollectionPositionNext=\"" +
        org.apache.commons.lang3.StringEscapeUtils.escapeXml10(position) + "\"/>";
    return this;
  }

  public QueryOptions addOption(String name, String value) {
    options.add(new AbstractMap.SimpleEntry<String, String>(name, value));
    return this;
  }

  /**
   * Output order is fixed: options in insertion order, then Paging, then ViewAttributes, so
   * createDefault gives its three TRUE options followed by <ViewAttributes Scope="Default"/>.
   */
  public String toXml() {
    StringBuilder sb = new StringBuilder();
    for(Map.Entry<String, String> entry : options) {
      sb.append("<").append(entry.getKey()).
          append(">").append(entry.getValue()).
          append("</").append(entry.getKey()).append(">");
    }
    if(paging != null) {
      sb.append(paging);
    }
    if(viewAttributes != null) {
      sb.append(viewAttributes);
    }
    return sb.toString();
  }

  public static QueryOptions createDefault() {
    return new QueryOptions()
        .addOption("IncludeAttachmentUrls", "TRUE")
        .addOption("DateInUtc", "TRUE")
        .addOption("ExpandUserField", "TRUE")
        .setViewScope(ViewScope.Default);
  }


}
