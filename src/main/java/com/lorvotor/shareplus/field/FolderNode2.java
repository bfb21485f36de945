/*
 * A ColumnInfo subclass that adds no members and overrides nothing.
 */
package com.lorvotor.shareplus.field;

public class FolderNode2 extends ColumnInfo
{
}
