/*
 * Declares a final class with no members.
 */
package com.lorvotor.shareplus.ui.model;

public final class ModelConstants
{
}
