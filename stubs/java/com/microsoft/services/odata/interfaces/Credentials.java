// Stand-in for com.microsoft.services.odata.interfaces.Credentials (Office 365 client libraries, not
// served by any registry): what a request to an Office 365 service is signed with.
package com.microsoft.services.odata.interfaces;

import java.net.URLConnection;

public interface Credentials {
	void prepareRequest(URLConnection request);
}
