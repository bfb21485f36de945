// Stand-in for com.microsoft.services.odata.interfaces.DependencyResolver (Office 365 client
// libraries, not served by any registry): gives a client the credentials of its requests.
package com.microsoft.services.odata.interfaces;

public interface DependencyResolver {
	Credentials getCredentials();
}
