/*
 * Models note fields as multi-line text. The public no-argument instance serves as the factory
 * prototype and matches fields that FieldTypeResolver reports as notes. createModel builds a new
 * instance bound to the field, takes its value from the item or from the field default, and stores
 * it as a string, with null turned into an empty string.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;

public final class MultiLineTextFieldModel extends IndexedFieldModel
{
  public MultiLineTextFieldModel()
  {
  }

  private MultiLineTextFieldModel(ListFieldDef field)
  {
    super(field);
  }

  @Override
  public boolean supportsField(ListFieldDef field)
  {
    return FieldTypeResolver.isNote(field);
  }

  @Override
  public FieldType getControlType()
  {
    return FieldType.MultiLineText;
  }

  @Override
  public FieldModel createModel(ListFieldDef field, SharePointItem item, Resources resources)
  {
    MultiLineTextFieldModel model = new MultiLineTextFieldModel(field);
    model.setValue(resolveValue(item, field));
    return model;
  }

  @Override
  protected Object convertValue(Object value)
  {
    return asString(value);
  }
}
