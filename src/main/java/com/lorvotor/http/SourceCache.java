package com.lorvotor.http;

import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * What a response handler knows of the body besides its stream: the charset that the entity's
 * Content-Type names, or null when it names none (or one this runtime does not know).
 */
public final class SourceCache {

	private final Charset charset;

	private SourceCache(Charset charset) {
		this.charset = charset;
	}

	public static SourceCache fromEntity(HttpEntity entity) {
		String name = EntityUtils.getContentCharSet(entity);
		Charset charset = null;
		try {
			if (name != null)
				charset = Charset.forName(name);
		} catch (IllegalArgumentException e) {
			// unknown or illegal charset name: the handler falls back to its default
		}
		return new SourceCache(charset);
	}

	public Charset getCharset() {
		return charset;
	}
}
