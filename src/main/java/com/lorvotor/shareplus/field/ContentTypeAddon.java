/*
 * Empty base type; ContentType.findAddon searches a list of these for a FormsUrls.
 */
package com.lorvotor.shareplus.field;

abstract public class ContentTypeAddon {
}
