/*
 * Base type for a form field's display model: a prototype instance answers supportsField and
 * createModel, and the instance it creates holds the field, its title, its required flag and a
 * converted value. setField copies the title and required flag from the field, and setValue runs
 * the subclass convertValue before the onValueSet hook.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;

public abstract class FieldModel
{
  private ListFieldDef field;
  private String title;
  private Object value;
  private boolean required;

  public abstract boolean supportsField(ListFieldDef field);

  public abstract FieldType getControlType();

  public abstract FieldModel createModel(ListFieldDef field, SharePointItem item, Resources resources);

  /**
   * With no item the field's effective default is used; otherwise the item's property stored under
   * the field's internal name is cast to String.
   */
  protected static String resolveValue(SharePointItem item, ListFieldDef field)
  {
    if (item == null)
    {
      return field.getEffectiveDefaultValue();
    }

    return (String)item.getProperties().get(field.getInternalName());
  }

  public final void setField(ListFieldDef field)
  {
    this.field = field;
    this.title = field.getDisplayName();
    this.required = field.isRequired();
  }

  protected void onValueSet()
  {
  }

  protected abstract Object convertValue(Object value);

  @SuppressWarnings("UnusedDeclaration")
  public final void setValue(Object value)
  {
    // Conversion runs first so that onValueSet sees the stored, converted value.
    this.value = convertValue(value);
    onValueSet();
  }

  public final String getTitle()
  {
    return title;
  }

  /**
   * Reads the field stored by setField, so it fails with a NullPointerException until setField has
   * been called.
   */
  public final String getDescription()
  {
    return field.getName();
  }

  public final ListFieldDef getField()
  {
    return field;
  }

  public final Object getValue()
  {
    return value;
  }

  public final boolean isRequired()
  {
    return required;
  }
}
