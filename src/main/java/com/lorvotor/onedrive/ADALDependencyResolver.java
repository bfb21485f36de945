/*
 * Wraps an ADAL authentication result as the OData dependency resolver that discovery and service
 * clients use. The access token is passed to the base resolver, and each getCredentials call
 * builds fresh OAuthCredentials from it. The user info shapes per-user service URLs.
 */
package com.lorvotor.onedrive;

import com.lorvotor.utils.UriUtils;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.UserInfo;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.services.odata.impl.DefaultDependencyResolver;
import com.microsoft.services.odata.impl.OAuthCredentials;
import com.microsoft.services.odata.interfaces.Credentials;

import java.net.URI;
import java.net.URISyntaxException;

public final class ADALDependencyResolver extends DefaultDependencyResolver implements AuthDependencyResolver
{
    private final AuthenticationResult authResult;

    public ADALDependencyResolver(AuthenticationResult authResult)
    {
        super(authResult.getAccessToken());
        this.authResult = authResult;
    }

    @Override
    public Credentials getCredentials()
    {
        return new OAuthCredentials(this.authResult.getAccessToken());
    }

    @Override
    public UserInfo getUserInfo()
    {
        return this.authResult.getUserInfo();
    }

    @Override
    public String buildServiceUrl(ServiceInfo service) throws URISyntaxException
    {
        UserInfo userInfo = this.getUserInfo();
        String userId = userInfo.getDisplayableId();
        String safeUserId = userId.replace("@", "_").replace(".", "_");
        URI serviceUri = new URI(service.getserviceResourceId());
        URI personalUri = UriUtils.appendPath(serviceUri, "personal");
        URI userDriveUri = UriUtils.appendPath(personalUri, safeUserId);
        return userDriveUri.toString();
    }
}
