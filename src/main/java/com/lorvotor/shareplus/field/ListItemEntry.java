/*
 * A BaseWebNode subclass that declares no members of its own.
 */
package com.lorvotor.shareplus.field;

public class ListItemEntry extends BaseWebNode {
}
