/*
 * Carries one error message, fixed at construction since there is no setter.
 */
package com.lorvotor.shareplus.field;

public class ErrorInfo {
    private String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }
}
