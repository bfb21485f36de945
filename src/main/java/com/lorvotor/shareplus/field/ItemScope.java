/*
 * Three scope levels carrying the codes 0, 1 and 2.
 */
package com.lorvotor.shareplus.field;

/**
 * Scope level of an item: web, list or item
 *
 */
public enum ItemScope {
    SP_Web(0),

    SP_List(1),

    SP_Item(2);

    private final int value;

    ItemScope(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * null and any value but 0 or 1 give SP_Item, e.g. 5; intValue truncates, so 1.9 gives
     * SP_List.
     */
    public static ItemScope fromNumber(Number number) {
        if (number != null) {
            return number.intValue() == 0 ? SP_Web
                    : number.intValue() == 1 ? SP_List
                        : SP_Item;
        }
        return SP_Item;
    }
}
