/*
 * Extends ErrorInfo's message with an error code and a title; the code is exposed through getCode.
 */
package com.lorvotor.shareplus.field;

public class ErrorDetails extends ErrorInfo {
    private String code;
    private String title;

    public ErrorDetails(String code, String title, String message) {
        super(message);
        this.title = title;
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
