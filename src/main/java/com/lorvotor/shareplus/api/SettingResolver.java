package com.lorvotor.shareplus.api;

/**
 * Resolves setting values by key.
 */
public interface SettingResolver {
    /**
     * Both methods take the same parameters; only the returned type differs.
     */
    String resolveString(String key, boolean mustResolve, String accountName);
    
    int resolveInt(String key, boolean mustResolve, String accountName);
}
