/*
 * Field model for choice list fields that also serves as the data source for OptionsPickerDialog.
 * createModel copies three settings from the field definition: whether several choices may be
 * picked, the list of allowed choices, and whether free-text entries are allowed. It then stores
 * the item's current text, split into a string list, as the value. The picker reads getAllItems
 * for the options and getSelectedItems for the selection, and getValueText joins the selection for
 * display.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.util.OptionsPickerDialog;
import com.lorvotor.shareplus.ui.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ChoiceFieldModel extends FieldModel implements OptionsPickerDialog.OptionsPickerData {
    private boolean allowMultiple;
    private List<String> choices;
    private boolean allowFillIn;

    @Override
    public final FieldType getControlType() {
        return FieldType.Choice;
    }

    @Override
    public final FieldModel createModel(ListFieldDef fieldDef, SharePointItem item, Resources res) {

        ChoiceFieldModel model = new ChoiceFieldModel();
        model.setField(fieldDef);
        model.allowMultiple = FieldTypeResolver.isMultiChoice(fieldDef);
        model.choices = fieldDef.getChoices();
        model.allowFillIn = fieldDef.isFillInChoice();
        String value = resolveValue(item, fieldDef);
        // The stored value is the list of selected choices, which StringHelper.toStringList
        // produces from the item's raw text.
        model.setValue(StringHelper.toStringList(value));
        return model;
    }

    @Override
    public final boolean supportsField(ListFieldDef fieldDef) {
        return FieldTypeResolver.isChoiceList(fieldDef);
    }

    @Override
    protected final Object convertValue(Object newValue) {
        // Values pass through unchanged. Because getSelectedItems casts to List<String>, only
        // lists should be set.
        return newValue;
    }

    @Override
    public final boolean isMultiChoice() {
        return allowMultiple;
    }

    @Override
    public final boolean allowsFillIn() {
        return allowFillIn;
    }

    public final void clearChoices() {
        // Clearing stores an empty list rather than null, so getSelectedItems keeps returning a
        // list.
        setValue(new ArrayList<String>());
    }


    @Override
    public final List<String> getSelectedItems() {
        return (List<String>) getValue();
    }

    @Override
    public final List<String> getAllItems() {
        return choices;
    }

    public final String getValueText() {
        List<String> selected = getSelectedItems();
        // A null selection shows as an empty string. Otherwise the entries are joined with a comma
        // and a space, so ["Red", "Blue"] becomes "Red, Blue".
        String value = selected == null ? "" : TextUtils.join(", ", selected);
        return value;
    }


}
