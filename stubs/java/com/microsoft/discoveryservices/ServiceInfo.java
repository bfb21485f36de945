// Stand-in for com.microsoft.discoveryservices.ServiceInfo (Office 365 discovery client library, not
// served by any registry): one service of the user's tenant, as the discovery service lists it.
package com.microsoft.discoveryservices;

public class ServiceInfo {
	private String capability;
	private String serviceResourceId;

	public String getcapability() {
		return capability;
	}

	public String getserviceResourceId() {
		return serviceResourceId;
	}
}
