package com.lorvotor.shareplus.ui.util;

import com.lorvotor.utils.FieldValues;

import java.util.ArrayList;

public final class StringHelper {

    public static Boolean parseFlag(String string) {
        // When the string is empty the result is false with no parsing; otherwise
        // FieldValues decides.
        return org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) string) ? false : FieldValues.parseBoolean(string);
    }

    public static ArrayList<String> toStringList(String value) {
        // The cast requires splitToList to return an ArrayList; any other List type throws
        // ClassCastException.
        return (ArrayList<String>) FieldValues.splitToList(value);
    }
}
