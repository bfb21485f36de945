/*
 * Writes one CAML comparison: the operator names the outer element, which wraps a FieldRef and a
 * typed Value.
 */
package com.lorvotor.shareplus.svclient.xml;

import com.lorvotor.shareplus.field.FieldType;

public class WhereCondition extends XmlNode {
  private ComparisonOperator operator;
  private String fieldName;
  private FieldType valueType;
  private String value;

  public WhereCondition(ComparisonOperator operator, String fieldName, FieldType valueType,
      String value) {
    this.operator = operator;
    this.fieldName = fieldName;
    this.valueType = valueType;
    this.value = value;
  }


  /**
   * For Eq on field Title with value a&b and a type whose getTypeName is T, the result is
   * <Eq><FieldRef Name="Title"/><Value Type="T">a&amp;b</Value></Eq>.
   */
  public final String toXml() {
    StringBuilder sb = new StringBuilder();

    String tag = getElementName();
    sb.append("<").append(tag).append(">");
    {
      sb.append("<FieldRef Name=\"").append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(fieldName)).append("\"/>");
      // The type name is written as getTypeName returns it, while the field name and value go
      // through escapeXml10.
      sb.append("<Value Type=\"").append(valueType.getTypeName()).append("\">")
          .append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(value))
          .append("</Value>");
    }
    sb.append("</").append(tag).append(">");

    return sb.toString();
  }

  @Override
  public final String getElementName() {

    return operator.getValue();
  }

  /**
   * Eq is the only operator, and its value is the CAML element name returned by getElementName.
   */
  public enum ComparisonOperator {
    Eq("Eq");


    private String value;

    private ComparisonOperator(String value) {

      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}
