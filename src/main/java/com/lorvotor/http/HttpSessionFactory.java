/*
 * Creates an HttpSession from a settings map and an Android Context.
 */
package com.lorvotor.http;

import android.content.Context;

import java.util.Map;

public interface HttpSessionFactory {
    HttpSession create(Map<String, Object> iniValues, Context context);
}
