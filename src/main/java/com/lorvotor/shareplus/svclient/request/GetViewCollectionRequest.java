/*
 * Builds the body of a GetViewCollection call in the Views service group, which carries only the
 * XML-escaped list name.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Writer;

public final class GetViewCollectionRequest extends ServiceRequest {
  private String listName;

  public GetViewCollectionRequest(String listName) {
    super("GetViewCollection", "Views");
    this.listName = listName;
  }

  @Override
  protected void writeBody(Writer writer) throws IOException {
    // An empty or null name still yields an empty listName element, so the body is never blank.
    if(!TextUtils.isEmpty(listName)) {
      writer.append("<listName>").append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(listName))
              .append("</listName>");
    }
    else {
      writer.append("<listName/>");
    }

  }
}
