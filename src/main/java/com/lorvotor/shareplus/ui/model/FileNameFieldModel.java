/*
 * Field model for a document's file name. createModel stores the item's value after formatting it
 * with Utilities.formatFieldValue, and convertValue turns every new value into a string.
 * onValueSet splits the current value at its last dot into a base name and an extension, which the
 * editor can read separately.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.res.Resources;

import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.Utilities;

public final class FileNameFieldModel extends IndexedFieldModel {

    private String extension;
    private String baseName;

    public FileNameFieldModel(){

    }

    private FileNameFieldModel(ListFieldDef field){
        super(field);
    }

    @Override
    public final FieldModel createModel(ListFieldDef fieldDef, SharePointItem item, Resources res) {
        FileNameFieldModel model = new FileNameFieldModel(fieldDef);
        String value = resolveValue(item, fieldDef);
        // Unlike the number and boolean models, this one stores the value as formatted by
        // Utilities.formatFieldValue, using the item and resources, instead of the raw text.
        model.setValue(Utilities.formatFieldValue(value, fieldDef, item, true, false, res, true));
        return model;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public final boolean supportsField(ListFieldDef fieldDef) {
        return FieldTypeResolver.isFile(fieldDef);
    }

    public String getExtension() {
        return extension;
    }

    public String getBaseName() {
        return baseName;
    }

    @Override
    public final FieldType getControlType() {
        return FieldType.FileText;
    }

    @Override
    protected final Object convertValue(Object newValue) {
        return asString(newValue);
    }

    @Override
    protected void onValueSet() {
        //split the name into file name and extension
        String value = (String)getValue();
        // A dot splits the name only when it is not the first character. For example, "report.pdf"
        // gives the base name "report" and the extension ".pdf", so the extension keeps its dot. A
        // value such as ".profile", a name with no dot, or null keeps the whole value as the base
        // name and sets a null extension.
        int i = value == null?-1:value.lastIndexOf(".");
        if (i > 0){
            CharSequence baseName = value.subSequence(0, i);
            CharSequence extension = value.subSequence(i, value.length());
            setBaseName(baseName.toString());
            setExtension(extension.toString());
        } else {
            setBaseName(value);
            setExtension((String)null);
        }
    }


}
