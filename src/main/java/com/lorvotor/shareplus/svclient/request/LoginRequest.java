package com.lorvotor.shareplus.svclient.request;

import org.apache.commons.lang3.e;

import java.io.IOException;
import java.io.Writer;

/**
 * Builds the Login call of the Authentication service; both values are passed through e.b before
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
			.append("<username>").append(e.b(username)).append("</username>")
			.append("<password>").append(e.b(password)).append("</password>");
	}
}
