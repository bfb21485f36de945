/*
 * Picks a display model for a list field: createModel walks a fixed, ordered list of prototype
 * models, asks each whether it supports the field, and lets the first match build a new model for
 * that field and item. Fields that no prototype claims fall back to the unsupported-field model,
 * which createDefaultModel also uses directly.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FieldModelFactory
{
  private static final FieldModelFactory INSTANCE = new FieldModelFactory();
  /**
   * Order matters: the first prototype whose supportsField returns true wins, so a field matched
   * by two entries gets the earlier one. The list cannot be modified.
   */
  public static final List<FieldModel> models = Collections.unmodifiableList(Arrays.asList(new SingleLineTextFieldModel(),
    new MultiLineTextFieldModel(), new FileNameFieldModel(), new NumberFieldModel(), new BooleanFieldModel(),
    new DateTimeFieldModel(), new ChoiceFieldModel()));

  private FieldModel defaultModel = new UnsupportedFieldModel();

  private FieldModelFactory()
  {
  }

  public static FieldModelFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * The cast to T is unchecked, so a caller expecting a type other than the model chosen gets a
   * ClassCastException at its assignment.
   */
  @SuppressWarnings("unchecked")
  public <T extends FieldModel> T createModel(ListFieldDef field, SharePointItem item, Resources resources)
  {
    for (FieldModel model : models)
    {
      if (model.supportsField(field))
      {
        return (T)model.createModel(field, item, resources);
      }
    }

    return (T)defaultModel.createModel(field, item, resources);
  }

  @SuppressWarnings("unchecked")
  public <T extends FieldModel> T createDefaultModel(ListFieldDef field, SharePointItem item,
                                                     Resources resources)
  {
    return (T)defaultModel.createModel(field, item, resources);
  }
}
