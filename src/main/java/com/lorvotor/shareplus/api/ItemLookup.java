/*
 * Maps a string value to an SpList through its one method, findSite.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.SpList;

public interface ItemLookup {
    SpList findSite(String value);
}
