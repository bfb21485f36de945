/*
 * Builds a Query call in the Microsoft.Search namespace: a QueryPacket listing the wanted
 * properties, query text limited to one site URL, a result range and fixed search flags. The
 * packet is assembled as a whole XML document string, then escaped and sent as the text content of
 * a queryXml element, so it travels as text rather than as nested elements.
 */
package com.lorvotor.shareplus.svclient.request;

import com.lorvotor.shareplus.field.SearchRequest;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class SearchQueryRequest extends ServiceRequest {
  private SearchRequest query;

  /**
   * The service group comes from the caller, unlike the requests that pass a fixed group name.
   */
  public SearchQueryRequest(SearchRequest query, String serviceGroup) {
    super("Query", serviceGroup, "urn:Microsoft.Search");
    this.query = query;
  }

  @Override
  protected final void writeBody(Writer writer) throws IOException {
    java.lang.StringBuilder s = new StringBuilder();

    s.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");


    s.append("<QueryPacket xmlns=\"urn:Microsoft.Search.Query\" Revision=\"1000\">")
        .append("<Query>")
        .append("<SupportedFormats>").append("<Format>urn:Microsoft.Search.Response.Document.Document</Format>").append("</SupportedFormats>");

    List<String> properties = query.getProperties();
    // A null or empty property list leaves out the Properties element.
    if(properties != null && properties.size() > 0) {
      s.append("<Properties>");
      for(String prop : properties) {
        s.append("<Property name=").append("\"").append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(prop)).append("\">")
            .append("</Property>");
      }
      s.append("</Properties>");
    }

    // The query text is scoped with a Site prefix: a sort URL u and query text t give Site:"u" t.
    String queryText = "Site:\"" + query.getSort().getUrl() + "\"";

      queryText += " " + query.getQueryText();

  s.append( "<Context><QueryText language='en-US' type='")
          .append( org.apache.commons.lang3.StringEscapeUtils.escapeXml10(query.getFormat())).append("'>")
          .append( org.apache.commons.lang3.StringEscapeUtils.escapeXml10(queryText) ).append("</QueryText></Context>")
          .append( "<Range><StartAt>" ).append( query.getStartRow() ).append("</StartAt>")
          .append( "<Count>" ).append( query.getRowCount() ).append( "</Count></Range>")
          .append( "<EnableStemming>false</EnableStemming>" )
          .append( "<TrimDuplicates>true</TrimDuplicates>" )
          .append( "<IgnoreAllNoiseQuery>true</IgnoreAllNoiseQuery>" )
          .append( "<ImplicitAndBehavior>true</ImplicitAndBehavior>")
          .append( "<IncludeRelevanceResults>true</IncludeRelevanceResults>" )
          .append( "<IncludeSpecialTermResults>true</IncludeSpecialTermResults>" )
          .append( "<IncludeHighConfidenceResults>true</IncludeHighConfidenceResults>" )

          .append("</Query></QueryPacket>");
    // The whole packet is built first, then passed through escapeXml10 as one string before it becomes the
    // content of queryXml.
    String queryXml = org.apache.commons.lang3.StringEscapeUtils.escapeXml10(s.toString());

    writer.append("<queryXml>").append(queryXml).append("</queryXml>");

  }
}
