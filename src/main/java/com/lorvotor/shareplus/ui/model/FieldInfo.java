/*
 * Holds a field's name, title, type name and default value as plain mutable strings; each accessor
 * only reads or writes one field with no checks, so any value, null included, is stored as given.
 */
package com.lorvotor.shareplus.ui.model;

public class FieldInfo
{
  private String name;
  private String title;
  private String typeName;
  private String defaultValue;

  public final String getName()
  {
    return name;
  }

  public final void setName(String name)
  {
    this.name = name;
  }

  public final String getTitle()
  {
    return title;
  }

  public final void setTitle(String title)
  {
    this.title = title;
  }

  public final String getTypeName()
  {
    return typeName;
  }

  public final void setTypeName(String typeName)
  {
    this.typeName = typeName;
  }

  public final String getDefaultValue()
  {
    return defaultValue;
  }

  /**
   * setDefaultValue is the only writer of defaultValue, so getDefaultValue returns null until it
   * has been called.
   */
  @SuppressWarnings("UnusedDeclaration")
  public final void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }
}
