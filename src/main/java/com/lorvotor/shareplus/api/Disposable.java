/*
 * One-method interface whose implementors supply dispose, taking no arguments and returning
 * nothing.
 */
package com.lorvotor.shareplus.api;

public interface Disposable {
    void dispose();
}
