/*
 * Models plain text fields as single-line text. The public no-argument instance serves as the
 * factory prototype and matches fields that FieldTypeResolver reports as text. createModel builds
 * a new instance bound to the field, takes its value from the item or from the field default, and
 * stores it as a string, with null turned into an empty string.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;

public final class SingleLineTextFieldModel extends IndexedFieldModel
{
  public SingleLineTextFieldModel()
  {
  }

  private SingleLineTextFieldModel(ListFieldDef field)
  {
    super(field);
  }

  @Override
  public boolean supportsField(ListFieldDef field)
  {
    return FieldTypeResolver.isText(field);
  }

  @Override
  public FieldType getControlType()
  {
    return FieldType.SingleLineText;
  }

  @Override
  public FieldModel createModel(ListFieldDef field, SharePointItem item, Resources resources)
  {
    SingleLineTextFieldModel model = new SingleLineTextFieldModel(field);
    model.setValue(resolveValue(item, field));
    return model;
  }

  @Override
  protected Object convertValue(Object value)
  {
    return asString(value);
  }
}
