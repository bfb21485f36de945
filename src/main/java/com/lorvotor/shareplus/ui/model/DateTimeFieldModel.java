/*
 * Field model for date and time list fields. createModel first decides from the field's format
 * whether the time part is edited too. It then stores the item's text, parsed by
 * DateHelper.parseIsoDate, as the value, and convertValue passes later values through unchanged.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.DateHelper;

public class DateTimeFieldModel extends FieldModel {
    /**
     * Tells whether the editor offers the time of day as well as the date. createModel sets it
     * from the field format.
     */
    private boolean includeTime;


    @Override
    public final boolean supportsField(ListFieldDef fieldDef) {
        return FieldTypeResolver.isDateTime(fieldDef);
    }

    @Override
    public final FieldModel createModel(ListFieldDef fieldDef, SharePointItem item, Resources res) {
        // the time is included when the format is "DateTime" or missing
        String fieldFormat = fieldDef.getFormat();
        // The check ignores case, so "datetime" also includes the time, while any other non-null
        // format leaves it out.
        boolean includeTime = (fieldFormat != null)?fieldFormat.equalsIgnoreCase("DateTime"):true;
        DateTimeFieldModel model = new DateTimeFieldModel();
        model.setField(fieldDef);
        model.setIncludeTime(includeTime);

        String value = resolveValue(item, fieldDef);
        model.setValue(DateHelper.parseIsoDate(value));
        return model;
    }

    public final boolean isIncludeTime() {
        return includeTime;
    }

    public final void setIncludeTime(boolean includeTime) {
        this.includeTime = includeTime;
    }

    @Override
    protected final Object convertValue(Object newValue) {
        return newValue;
    }

    @Override
    public final FieldType getControlType() {
        return FieldType.DateTime;
    }

}
