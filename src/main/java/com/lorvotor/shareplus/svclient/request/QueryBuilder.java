/*
 * Assembles the CAML query fragment for list queries: an optional OrderBy taken from a view's XML,
 * then equality conditions inside a Where element. Conditions and ordering may be added in any
 * order, since toCaml always writes OrderBy first.
 */
package com.lorvotor.shareplus.svclient.request;

import android.text.TextUtils;

import com.lorvotor.shareplus.field.ViewInfo;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;

import java.io.IOException;
import java.util.ArrayList;

public final class QueryBuilder {
  private com.lorvotor.shareplus.svclient.xml.OrderBy orderBy;
  private ArrayList<com.lorvotor.shareplus.svclient.xml.WhereCondition> conditions =
      new ArrayList<>();

  public QueryBuilder addCondition(String fieldName, com.lorvotor.shareplus.field.FieldType type,
      String value) {
    conditions.add(new com.lorvotor.shareplus.svclient.xml.WhereCondition(
        com.lorvotor.shareplus.svclient.xml.WhereCondition.ComparisonOperator.Eq, fieldName,
        type, value));
    return this;
  }

  /**
   * Parses the OrderBy element out of the view XML, while an empty view XML gives an OrderBy with
   * no sort fields.
   */
  public QueryBuilder applyOrderBy(ViewInfo viewInfo, boolean override) {
    String viewXml = viewInfo.getViewXml();
    if (TextUtils.isEmpty(viewXml)) {
      orderBy = new com.lorvotor.shareplus.svclient.xml.OrderBy();
    } else {
      com.lorvotor.shareplus.svclient.xml.OrderByParser parser = new com.lorvotor.shareplus.svclient.xml.OrderByParser();
      try {
        orderBy = (com.lorvotor.shareplus.svclient.xml.OrderBy) parser.parseString(viewXml);
      } catch (ServiceException ex) {
        ExceptionLogger.logWarning("QueryBuilder", ex);
      } catch (IOException ex) {
        ExceptionLogger.logWarning("QueryBuilder", ex);
      }

    }
    // Override is set only when an OrderBy exists; with none, the flag is dropped.
    if(orderBy != null) {
      orderBy.setOverride(override);
    }
    return this;
  }

  public String toCaml() {
    StringBuilder sb = new StringBuilder();

    if(orderBy != null) {
      sb.append(orderBy.toXml());
    }
    // With no conditions the Where element is left out entirely; several conditions are written
    // one after another directly inside it.
    if(conditions.size() > 0) {
      sb.append("<Where>");
    for(com.lorvotor.shareplus.svclient.xml.WhereCondition cond : conditions) {
      sb.append(cond.toXml());
    }
    sb.append("</Where>");
    }
    return sb.toString();
  }
}
