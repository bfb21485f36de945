/*
 * A dependency resolver that also exposes the signed-in user's info and turns a discovered service
 * into the URL to call for that user.
 */
package com.lorvotor.onedrive;

import com.microsoft.aad.adal.UserInfo;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.services.odata.interfaces.DependencyResolver;

import java.net.URISyntaxException;

public interface AuthDependencyResolver extends DependencyResolver
{
    UserInfo getUserInfo();

    String buildServiceUrl(ServiceInfo service) throws URISyntaxException;
}
