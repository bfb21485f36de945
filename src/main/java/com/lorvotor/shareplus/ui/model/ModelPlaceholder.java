/*
 * Empty class with no fields or methods, so instances carry only their identity.
 */
package com.lorvotor.shareplus.ui.model;

public class ModelPlaceholder {
}
