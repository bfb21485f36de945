package com.lorvotor.http.soap;

import java.io.IOException;
import java.io.Writer;

/**
 * A SOAP 1.1 request: the envelope around the body a subclass writes, and the SOAPAction header
 * value that goes with it.
 */
public abstract class SoapEnvelope {

	private final String method;
	private final String namespace;

	public SoapEnvelope(String method) {
		this(method, "http://schemas.microsoft.com/sharepoint/soap/");
	}

	public SoapEnvelope(String method, String namespace) {
		this.method = method;
		this.namespace = namespace;
	}

	/**
	 * The namespace and the method joined by one slash, e.g. "urn:Microsoft.Search/Query".
	 */
	public String getSoapAction() {
		return namespace.endsWith("/") ? namespace + method : namespace + "/" + method;
	}

	public void writeTo(Writer writer) throws IOException {
		writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
			.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
			.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
			.append("<soap:Body><").append(method).append(" xmlns=\"").append(namespace).append("\">");
		writeBody(writer);
		writer.append("</").append(method).append("></soap:Body></soap:Envelope>");
	}

	protected abstract void writeBody(Writer writer) throws IOException;
}
