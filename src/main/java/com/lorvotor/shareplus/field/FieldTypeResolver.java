/*
 * Maps a ListFieldDef type string to a FieldType through a chain of static predicates. resolveType
 * tries them in a fixed order, the first that holds wins, and a type matched by none comes back
 * Unsupported. Text, Note, File, DateTime and Computed compare ignoring case, while the list-based
 * and MultiChoice tests are case-sensitive.
 */
package com.lorvotor.shareplus.field;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

abstract public class FieldTypeResolver {
    /**
     * Number and the rating types are grouped here with Currency, so isStringLike treats all of
     * them as strings.
     */
    static private final List<String> currencyTypes = Collections.unmodifiableList(Arrays.asList(new String[]{"Currency", "Number", "AverageRating", "RatingCount"}));
    static private final List<String> booleanTypes = Collections.unmodifiableList(Arrays.asList(new String[]{"Boolean", "AllDayEvent", "CrossProjectLink", "Recurrence"}));
    static private final List<String> choiceTypes = Collections.unmodifiableList(Arrays.asList(new String[]{"Choice", "MultiChoice", "OutcomeChoice"}));

    public enum FieldType {
        String,
        Date,
        Integer,
        Double,
        Boolean,
        StringArray,
        User,
        Unsupported
    }

    /**
     * Order decides overlaps: a Currency field passes isStringLike first and resolves to String; a
     * Choice field that is not rich text fails the string and date tests and resolves to
     * StringArray.
     */
    public static FieldType resolveType(ListFieldDef field) {
        if (isStringLike(field))
            return FieldType.String;
        else if (isDateTime(field))
            return FieldType.Date;
        else if (isInteger(field))
            return FieldType.Integer;
        else if (isDouble(field))
            return FieldType.Double;
        else if (isBoolean(field))
            return FieldType.Boolean;
        else if (isChoiceList(field))
            return FieldType.StringArray;
        else if (isUser(field))
            return FieldType.User;

        return FieldType.Unsupported;
    }

    public static boolean isText(ListFieldDef field) {
        return field.getType().equalsIgnoreCase("Text");
    }

    public static boolean isNote(ListFieldDef field) {
        // Any field with isRichText set counts as a note, so it resolves to String ahead of every
        // other test.
        return field.getType().equalsIgnoreCase("Note") || field.isRichText();
    }

    public static boolean isFile(ListFieldDef field) {
        return field.getType().equalsIgnoreCase("File");
    }

    public static boolean isCurrency(ListFieldDef field) {
        return currencyTypes.contains(field.getType());
	}

    private static boolean isComputed(ListFieldDef field) {
        return "Computed".equalsIgnoreCase(field.getType());
	}

    private static boolean isTextOrNote (ListFieldDef field) {
        return FieldTypeResolver.isText(field) || FieldTypeResolver.isNote(field);
    }

    public static boolean isStringLike (ListFieldDef field) {
        return isTextOrNote(field) || FieldTypeResolver.isFile(field) || isCurrency(field) || isComputed(field);
    }

    public static boolean isDateTime (ListFieldDef field) {
        return field.getType().equalsIgnoreCase("DateTime");
    }

    public static boolean isInteger (ListFieldDef field) {
        return false;
    }

    public static boolean isDouble (ListFieldDef field) {
        return false;
    }

    public static boolean isBoolean (ListFieldDef field) {
        return booleanTypes.contains(field.getType());
    }

    public static boolean isChoiceList (ListFieldDef field) {
        return choiceTypes.contains(field.getType());
    }

    public static boolean isMultiChoice (ListFieldDef field) {
        // Matches only MultiChoice, while isChoiceList also accepts Choice and OutcomeChoice.
        return field.getType().equals("MultiChoice");
    }

    public static boolean isUser (ListFieldDef field) {
       return false;
    }
}
