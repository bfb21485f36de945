package com.lorvotor.shareplus.xmlparse;

import com.lorvotor.http.HttpUtils;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.request.ServiceRequest;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;
import com.lorvotor.utils.FileUtils;
import com.lorvotor.utils.UriUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provides access to methods that build request for SharePoint SOAP services.
 */
public final class SoapRequests {

	/**
	 * Create a new post request to a SharePoint server.
	 * 
	 * @param endPoint
	 *            Endpoint of the SharePoint server.
	 * @param request
	 *            Request to build.
	 * @return Http post to wrap the request.
	 * @throws ServiceException
	 *             Thrown if unable to build the request.
	 */
	@SneakyThrows
	public static HttpPost buildSoapPost(URI endPoint, ServiceRequest request) {
		URI uri = buildServiceUri(endPoint, request.getElementName());

		String soapAction = request.getSoapAction();

		// SOAPAction comes from the request. The body is sent as UTF-8 XML.
		BasicNameValuePair[] headers = {
				new BasicNameValuePair("SOAPAction", soapAction),
				new BasicNameValuePair("Content-Type",
						"text/xml; charset=utf-8") };

		HttpPost post = new HttpPost(uri);

		HttpUtils.addHeaders(post, headers);
		HttpUtils.enableGzip(post);

		StringEntity entity;
		StringWriter writer = new StringWriter();
		try {
			request.writeTo(writer);

			entity = HttpUtils.createStringEntity(writer.toString());
		} catch (IOException e) {
			throw ExceptionMapper.fromIOException(e);
		} finally {
			// The writer is closed on both success and failure.
			FileUtils.closeQuietly(writer);
		}

		post.setEntity(entity);

		return post;
	}

	/**
	 * @param endpoint
	 *            Endpoint of the site.
	 * @param serviceName
	 *            Name of the requested service.
	 * @return Full URI to the service given site name and endpoint.
	 * @throws ServiceException
	 *             Thrown if URI is invalid.
	 */
	public static URI buildServiceUri(URI endpoint, String serviceName)
			throws ServiceException {
		// Example: "Lists" becomes "_vti_bin/Lists.asmx", relative to the endpoint. A name
		// ending with ".svc" gets no suffix.
		String fullPath = "_vti_bin/" + serviceName;
		if (!serviceName.endsWith(".svc")) {
			fullPath += ".asmx";
		}

		URI uri;
		try {
			uri = UriUtils.appendPath(endpoint, fullPath);
		} catch (URISyntaxException e) {
			// A malformed result surfaces as ServiceException, not URISyntaxException.
			throw ExceptionMapper.fromException(e);
		}

		return uri;
	}
}
