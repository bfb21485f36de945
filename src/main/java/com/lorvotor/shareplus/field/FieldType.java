/*
 * Lists field type names, each constant holding a type string identical to its own name and
 * returned by getTypeName.
 */
package com.lorvotor.shareplus.field;

public enum FieldType {

    Text("Text"),
    Boolean("Boolean"),
    AllDayEvent("AllDayEvent"),
    Calculated("Calculated"),
    Computed("Computed"),
    Counter("Counter"),
    Currency("Currency"),
    DateTime("DateTime"),
    Integer("Integer"),
    Lookup("Lookup"),
    LookupMulti("LookupMulti");

    private FieldType(String typeName) {
        this.typeName = typeName;
    }

    private String typeName;

    public String getTypeName() {
        return typeName;
    }
}
