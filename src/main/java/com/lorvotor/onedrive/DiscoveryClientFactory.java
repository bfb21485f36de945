package com.lorvotor.onedrive;

import com.microsoft.discoveryservices.odata.DiscoveryClient;

/**
 * Builds Office 365 discovery clients that authenticate through the given resolver.
 */
public final class DiscoveryClientFactory
{
    public DiscoveryClient createClient(AuthDependencyResolver dependencyResolver)
    {
        return new DiscoveryClient("https://api.office.com/discovery/v1.0/me/", dependencyResolver);
    }
}
