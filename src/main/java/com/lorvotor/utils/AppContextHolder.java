/*
 * Process-wide holder for one Context, created eagerly.
 */
package com.lorvotor.utils;

import android.content.Context;

public final class AppContextHolder {
    
    private static AppContextHolder instance = new AppContextHolder();
    
    private Context context;
    
    public static AppContextHolder getInstance() {
        return instance;
    }
    
    private AppContextHolder(){}
    
    /**
     * Only the first call that stores a non-null context takes effect, and getContext returns null
     * until such a call.
     */
    public void initialize(Context appContext) {
        if(context == null) {
            context = appContext;
        }
    }
    
    public Context getContext() {
        return context;
    }
}
