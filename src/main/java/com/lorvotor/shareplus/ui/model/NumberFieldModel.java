/*
 * Field model for numeric and currency fields. createModel stores the item's raw text as the
 * value, and convertValue keeps every new value as a string. formatValue turns a value into
 * display text with Utilities.formatNumericString in the device's default locale.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.Utilities;

import java.util.Locale;

public class NumberFieldModel extends IndexedFieldModel {

    @Override
    public final boolean supportsField(ListFieldDef fieldDef) {
        return FieldTypeResolver.isCurrency(fieldDef);
    }

    @Override
    public final FieldModel createModel(ListFieldDef fieldDef, SharePointItem item, Resources res) {
        NumberFieldModel model = new NumberFieldModel();
        model.setField(fieldDef);
        String value = resolveValue(item, fieldDef);
        model.setValue(value);
        return model;
    }

    /**
     * Formats the value for this field's type in the default locale; an empty string for null.
     */
    public final String formatValue(Object value, boolean fullValue) {
        ListFieldDef fieldDef = getField();
        // The field's type string is what gets passed as the currency symbol argument.
        String currencySymbol = fieldDef.getType();
        Locale loc = Locale.getDefault();
        String result =  value != null? Utilities.formatNumericString(value.toString(), currencySymbol, fieldDef,
                loc, true, fullValue): "";
        return result;
    }

    @Override
    public final FieldType getControlType() {
        return FieldType.Number;
    }

    @Override
    protected final Object convertValue(Object newValue) {
        // asString first turns the new value into text. For example, "12." is stored as "12.0",
        // while "12" and null are stored unchanged.
        String text = asString(newValue);
        // a trailing dot gets a zero appended
        if (text != null && text.endsWith(".")){
            text = text + "0";
        }
        return text;
    }


}
