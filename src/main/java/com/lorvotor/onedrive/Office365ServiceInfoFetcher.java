/*
 * Finds the first discovered service whose capability equals a requested name. findService fetches
 * the whole service list through a new DiscoveryClient from the factory and blocks until the read
 * completes. It then scans the list, checking the cancel signal before each entry.
 */
package com.lorvotor.onedrive;

import android.util.Log;

import com.lorvotor.commons.CancelIOException;
import com.lorvotor.commons.CancelSignal;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.discoveryservices.odata.DiscoveryClient;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class Office365ServiceInfoFetcher implements ServiceInfoFetcher
{
    private final DiscoveryClientFactory clientFactory;

    public Office365ServiceInfoFetcher(DiscoveryClientFactory clientFactory)
    {
        this.clientFactory = clientFactory;
    }

    @Override
    public ServiceInfo findService(String capabilityName, AuthDependencyResolver resolver, CancelSignal cancelSignal) throws CancelIOException, ADALCapabilityNotFoundException
    {
        List<ServiceInfo> services = fetchServices(resolver);
        // A null list means the fetch was interrupted or failed, so a network or server error is
        // reported the same way as a missing capability.
        if (services == null)
        {
            throw new ADALCapabilityNotFoundException();
        }

        Iterator<ServiceInfo> i = services.iterator();
        while (i.hasNext())
        {
            // Cancellation is only noticed during the scan; the blocking fetch above does not
            // consult the signal.
            if (cancelSignal.isCancelled())
            {
                throw new CancelIOException();
            }

            ServiceInfo service = i.next();
            String capability = service.getcapability();
            if (capabilityName.equals(capability))
            {
                return service;
            }
        }

        // Reached when the list is empty or when no entry matches.
        throw new ADALCapabilityNotFoundException();
    }

    private List<ServiceInfo> fetchServices(AuthDependencyResolver resolver)
    {
        DiscoveryClient client = this.clientFactory.createClient(resolver);

        List<ServiceInfo> value = null;
        try
        {
            // get() blocks the calling thread until the read finishes or fails.
            final List<ServiceInfo> services = (List<ServiceInfo>) client.getservices().read().get();
            value = services;
        }
        catch (InterruptedException e)
        {
            value = null;
            Log.i("Office365ClientFetcher", e.getLocalizedMessage(), e);
        }
        catch (ExecutionException e)
        {
            value = null;
            Log.i("Office365ClientFetcher", e.getLocalizedMessage(), e);
        }
        return value;
    }

}
