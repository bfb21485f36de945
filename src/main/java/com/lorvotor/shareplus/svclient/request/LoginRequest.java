package com.lorvotor.shareplus.svclient.request;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

/**
 * Builds the Login call of the Authentication service; both values are passed through escapeXml10 before
 * being written.
 */
public final class LoginRequest extends ServiceRequest {
	private String username, password;

	public LoginRequest(String user, String pwd) {
		super("Login", "Authentication");
		username = user;
		password = pwd;
	}

	@Override
	protected void writeBody(Writer body) throws IOException {
		body
			.append("<username>").append(StringEscapeUtils.escapeXml10(username)).append("</username>")
			.append("<password>").append(StringEscapeUtils.escapeXml10(password)).append("</password>");
	}
}
