// Stand-in for com.microsoft.discoveryservices.odata.DiscoveryClient (Office 365 discovery client
// library, not served by any registry): lists the services of the signed-in user's tenant with
// GET {base}services, signed by the resolver's credentials; the answer is JSON
// {"value": [{"capability": ..., "serviceResourceId": ...}, ...]}.
package com.microsoft.discoveryservices.odata;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.services.odata.interfaces.DependencyResolver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class DiscoveryClient {
	private final String baseUrl;
	private final DependencyResolver resolver;

	public DiscoveryClient(String baseUrl, DependencyResolver resolver) {
		this.baseUrl = baseUrl;
		this.resolver = resolver;
	}

	public Services getservices() {
		return new Services();
	}

	/** The tenant's services; read() fetches them on a thread of its own. */
	public final class Services {
		public Future<List<ServiceInfo>> read() {
			FutureTask<List<ServiceInfo>> task = new FutureTask<>(this::fetch);
			new Thread(task, "discovery").start();
			return task;
		}

		private List<ServiceInfo> fetch() throws IOException {
			HttpURLConnection request = (HttpURLConnection) new URL(baseUrl + "services").openConnection();
			request.setRequestProperty("Accept", "application/json");
			resolver.getCredentials().prepareRequest(request);
			try {
				if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Discovery answered " + request.getResponseCode() + " " + request.getResponseMessage());
				}
				try (Reader body = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)) {
					Gson gson = new Gson();
					return gson.fromJson(gson.fromJson(body, JsonObject.class).get("value"), new TypeToken<List<ServiceInfo>>() {}.getType());
				}
			} finally {
				request.disconnect();
			}
		}
	}
}
