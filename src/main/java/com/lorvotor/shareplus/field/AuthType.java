/*
 * Enumerates four ways credentials are presented and maps the numeric codes 0 to 3 onto them
 * through a static table that is filled once when the class loads.
 */
package com.lorvotor.shareplus.field;

import android.util.SparseArray;

/**
 * How user credentials are presented to the server.
 */
public enum AuthType
{
    WindowsBased,

    FormsBased,

    SharePointOnline,

    WebLogin;


    /**
     * Maps numeric codes to authentication types.
     */
    private final static SparseArray<AuthType> byCode = new SparseArray<AuthType>();

    static
    {
        byCode.put(0, WindowsBased);
        byCode.put(1, FormsBased);
        byCode.put(2, SharePointOnline);
        byCode.put(3, WebLogin);
    }

    public static AuthType fromNumber(Number number)
    {
        // A null number gives WindowsBased. A code outside 0 to 3 gives null, because
        // SparseArray.get returns null for a missing key.
        AuthType type = WindowsBased;
        if (number != null)
            type = byCode.get(number.intValue());

        return type;
    }

    public static boolean isWebLogin(AuthType type)
    {
        return type == WebLogin;
    }
}
