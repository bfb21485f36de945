package com.lorvotor.onedrive;

import android.preference.PreferenceManager;

import com.lorvotor.utils.AppContextHolder;
import com.microsoft.discoveryservices.odata.DiscoveryClient;

/**
 * Builds Office 365 discovery clients that authenticate through the given resolver.
 */
public final class DiscoveryClientFactory
{
    public DiscoveryClient createClient(AuthDependencyResolver dependencyResolver)
    {
        // The "discoveryUrl" setting points the client at another discovery service; Office 365's by default.
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()).getString("discoveryUrl", "https://api.office.com/discovery/v1.0/me/");
        return new DiscoveryClient(baseUrl, dependencyResolver);
    }
}
