/*
 * Kinds of editor control that a field model reports, each carrying a fixed integer code from 0 to
 * 7.
 */
package com.lorvotor.shareplus.ui.model;

public enum FieldType {
    SingleLineText(0), MultiLineText(1), FileText(2), Number(3), Boolean(4), DateTime(5), Choice(6), UnsupportedField(7);
    private int code;
    FieldType(int code){
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
