/*
 * Edit state of a record, stored by SyncChange and SyncItem: none, add or edit.
 */
package com.lorvotor.shareplus.field;

public enum EditMode {
    None,
    Add,
    Edit
}
