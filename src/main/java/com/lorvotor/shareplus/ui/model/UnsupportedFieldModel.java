/*
 * Fallback model for fields that no other model claims: it formats the field's value into display
 * text with Utilities.formatFieldValue and keeps it as a string, empty when null.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.Utilities;

public class UnsupportedFieldModel extends FieldModel
{
  @Override
  public final boolean supportsField(ListFieldDef field)
  {
    // The factory keeps this model outside its prototype list, so it is never asked this; any call
    // throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public final FieldType getControlType()
  {
    return FieldType.UnsupportedField;
  }

  @Override
  public final FieldModel createModel(ListFieldDef field, SharePointItem item, Resources resources)
  {
    UnsupportedFieldModel model = new UnsupportedFieldModel();
    model.setField(field);
    String formattedValue = Utilities.formatFieldValue(resolveValue(item, field), field, item, true, false, resources, true);
    model.setValue(formattedValue);
    return model;
  }

  @Override
  protected final Object convertValue(Object value)
  {
    String string = (String)value;
    return string == null ? "" : string;
  }
}
