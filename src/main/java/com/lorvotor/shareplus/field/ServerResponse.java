package com.lorvotor.shareplus.field;

import java.util.Map;

/**
 * The result code, message and headers returned by the server.
 */
public final class ServerResponse
{
    /**
     *
     * @param resultCode - return code from server
     * @param message - server's error message
     */
    public ServerResponse(String resultCode, String message, Map<String, String> headers)
    {
        this.resultCode = resultCode;
        this.message = message;
        this.headers = headers;
    }

    /**
     * A default success response.
     */
    public ServerResponse()
    {
        // Headers stay null here, so getHeaders returns null for a default response.
        this.resultCode = "0x00000000";
        this.message = null;
    }

    public boolean isSuccess()
    {
        // Codes are matched as exact, case-sensitive strings. A null result code throws here and
        // in the checks below.
        return this.resultCode.compareTo("0x00000000") == 0;
    }

    /**
     * @return true if the entry returned in the response was not found on the server.
     */
    public boolean isNotFound()
    {
        // Only this exact literal counts; the same code in a different letter case does not match.
        return this.resultCode.equals("0x81020015");
    }

    /**
     * @return true if the credentials do not provide sufficient rights.
     */
    public boolean isAccessDenied()
    {
        return this.resultCode.equals("0x8107090d");
    }

    /**
     *
     * @return The SharePoint error message related to the action.
     */
    public String getMessage()
    {
        return this.message;
    }

    /**
     * @return The response headers as key / value pairs.
     */
    public Map<String, String> getHeaders()
    {
        return this.headers;
    }

    /** Hex result code. */
    private String resultCode;

    /** An error message, if any. */
    private String message;

    /** Response headers. */
    private Map<String, String> headers;
}
