/*
 * Field model for yes/no list fields. supportsField selects it for fields that FieldTypeResolver
 * treats as boolean. createModel builds a new instance whose value is the item's text parsed into
 * a flag by StringHelper.parseFlag.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.util.StringHelper;

public class BooleanFieldModel extends FieldModel {
    @Override
    public final FieldType getControlType() {
        return FieldType.Boolean;
    }

    @Override
    public final boolean supportsField(ListFieldDef fieldDef) {
        return FieldTypeResolver.isBoolean(fieldDef);
    }

    @Override
    public final FieldModel createModel(ListFieldDef fieldDef, SharePointItem item, Resources res) {
        BooleanFieldModel model = new BooleanFieldModel();
        model.setField(fieldDef);
        String value = resolveValue(item, fieldDef);
        boolean active = StringHelper.parseFlag(value);
        model.setValue(active);
        return model;
    }


    @Override
    protected final Object convertValue(Object newValue) {
        // A null value becomes false. Any non-null value must already be a Boolean, or the cast
        // throws ClassCastException.
        return newValue != null ? (Boolean) newValue :  false;
    }


}
