/*
 * Checked exception that carries only a detail message and no cause.
 */
package com.lorvotor.utils;

public class UtilsException extends Exception {
    public UtilsException(String detailMessage){
        super(detailMessage);
    }
}
