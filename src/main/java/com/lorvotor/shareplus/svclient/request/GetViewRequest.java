/*
 * Builds the body of a GetView call in the Views service group from a list name and a view name.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Writer;

public final class GetViewRequest extends ServiceRequest {
  private String listName;
  private String viewName;

  public GetViewRequest(String listName, String viewName) {
    super("GetView", "Views");
    this.listName = listName;
    this.viewName = viewName;
  }

  @Override
  protected void writeBody(Writer writer) throws IOException {
    // Both names are needed: if either is null or empty, both elements are written empty, dropping
    // the one that was given.
    if((TextUtils.isEmpty(listName) || TextUtils.isEmpty(viewName))) {
      writer.append("<listName/><viewName/>");
    }
    else {
      writer.append("<listName>").append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(listName))
              .append("</listName><viewName>").append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(viewName))
              .append("</viewName>");
    }

  }
}
