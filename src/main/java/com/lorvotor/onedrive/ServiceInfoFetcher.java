/*
 * Looks up one discovered service by capability name with the resolver's credentials, honouring a
 * cancel signal. Failures surface as the two declared exceptions.
 */
package com.lorvotor.onedrive;

import com.lorvotor.commons.CancelIOException;
import com.lorvotor.commons.CancelSignal;
import com.microsoft.discoveryservices.ServiceInfo;

public interface ServiceInfoFetcher
{
    ServiceInfo findService(String capabilityName, AuthDependencyResolver resolver, CancelSignal cancelSignal) throws CancelIOException, ADALCapabilityNotFoundException;
}
