/*
 * Holds the parsed properties of one list field, such as names, type, format, range limits, flags
 * and the user-selection settings, as plain mutable state. The only logic is
 * getEffectiveDefaultValue, which combines three default sources (an explicit value, a formula and
 * a formula value) into the default that applies. The state is filled by a subclass's loading
 * code, such as ListFieldDef.loadFromAttributes.
 */
package com.lorvotor.shareplus.field;

public class FieldBase {

    private String displayName;
    private String internalName;
    private String type;
    private String format;
    /**
     * Range limits stay as the raw attribute strings; nothing here parses or checks them.
     */
    private String max;
    private String min;
    private String lookupShowField;
    private boolean percentage;
    private boolean required;
    private String name;
    private boolean fillInChoice;
    /**
     * ListFieldDef fills this from the NumLines attribute, storing 0 when that attribute is absent
     * or not all digits.
     */
    private int position;
    private boolean multiple;
    private String userSelectionMode;
    private String userSelectionScope;

    /**
     * getEffectiveDefaultValue checks these three in order: defaultValue first, then
     * defaultFormula, then defaultFormulaValue.
     */
    private String defaultValue;
    private String defaultFormula;
    private String defaultFormulaValue;

    public final boolean isRequired() {
        return required;
    }

    public final void setRequired(boolean required) {
        this.required = required;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getInternalName() {
        return internalName;
    }

    public final void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public final void setPosition(int position)
    {
        this.position = position;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getFormat() {
        return format;
    }

    public final void setFormat(String format) {
        this.format = format;
    }

    public final boolean isPercentage() {
        return percentage;
    }

    public final void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isFillInChoice() {
        return fillInChoice;
    }

    public final void setFillInChoice(boolean fillInChoice) {
        this.fillInChoice = fillInChoice;
    }

    public final void setMin(String min) {
        this.min = min;
    }
    public final void setMax(String max) {
        this.max = max;
    }

    public final String getLookupShowField() {
        return lookupShowField;
    }

    public final void setLookupShowField(String lookupShowField) {
        this.lookupShowField = lookupShowField;
    }

    public final void setMultiple(boolean mult)
    {
        this.multiple = mult;
    }

    public final void setUserSelectionMode(String userSelectionMode)
    {
        this.userSelectionMode = userSelectionMode;
    }

    public final void setUserSelectionScope(String userSelectionScope)
    {
        this.userSelectionScope = userSelectionScope;
    }

    /**
     * Any non-null explicit default wins, even an empty string. Otherwise a formula equal to
     * "=today", ignoring case, yields the token "[today]". Otherwise the type decides: a null type
     * gives null, and a type that is not a date type returns defaultFormulaValue unchanged.
     */
    public final String getEffectiveDefaultValue()
    {
        String value;
        if (this.defaultValue != null)
        {
            value = this.defaultValue;
        }
        else if (defaultFormula != null && defaultFormula.equalsIgnoreCase("=today"))
        {
            value = "[today]";
        }
        else
        {
            String type = getType();
            if (type != null)
            {
                // The match is case-sensitive and on a substring, so "DateTime" takes this branch.
                // A date field only gets the formula value when a formula exists and does not
                // mention today. For example, "=TODAY()+7" gives null, while a null formula also
                // gives null even if defaultFormulaValue is set.
                if (type.contains("Date"))
                {
                    //Date / datetime
                    value = (defaultFormula != null && !org.apache.commons.lang3.StringUtils.containsIgnoreCase(defaultFormula, "today")) ? defaultFormulaValue : null;
                }
                else
                {
                    value = defaultFormulaValue;
                }
            }
            else
            {
                value = null;
            }
        }
        return value;
    }

    public final void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public final void setDefaultFormula(String defaultFormula)
    {
        this.defaultFormula = defaultFormula;
    }

    public final void setDefaultFormulaValue(String defaultFormulaValue)
    {
        this.defaultFormulaValue = defaultFormulaValue;
    }
}
