/*
 * Empty subclass of BaseWebNode that declares no members of its own.
 */
package com.lorvotor.shareplus.field;

public class DefaultFieldDef extends BaseWebNode {
}
