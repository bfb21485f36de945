/*
 * Base for text-style field models that carry an int index, which the field constructor sets from
 * the field's max length; asString turns a null value into an empty string.
 */
package com.lorvotor.shareplus.ui.model;

import com.lorvotor.shareplus.field.ListFieldDef;

public abstract class IndexedFieldModel extends FieldModel
{
  private int index;

  public IndexedFieldModel()
  {
  }

  public IndexedFieldModel(ListFieldDef field)
  {
    setField(field);
    setIndex(field.getMaxLength());
  }

  protected final String asString(Object value)
  {
    return value != null ? (String)value : "";
  }

  public final int getIndex()
  {
    return index;
  }

  public final void setIndex(int index)
  {
    this.index = index;
  }
}
