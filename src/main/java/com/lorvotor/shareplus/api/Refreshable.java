/*
 * One-method interface whose implementors supply a refresh taking no arguments.
 */
package com.lorvotor.shareplus.api;

public interface Refreshable {
    void refresh();
}
