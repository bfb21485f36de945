/*
 * Encodes a reference by encrypting it through AesCrypto with a fixed static key and prefixing the
 * tag "01|". decode requires that tag, strips it, and decrypts with the same key.
 */
package com.lorvotor.crypto;

import javax.crypto.spec.SecretKeySpec;

public final class ReferenceCodecImpl implements ReferenceCodec {

	public ReferenceCodecImpl() {
		init();
	}

	private void init() {
	}

	@Override
	public String encode(int type, String reference) {
		SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
		String prefix = "01|";
		return prefix + AesCrypto.encrypt(reference, key);
	}

	@Override
	public String decode(String reference) {

		// A null reference passes through as null, before any tag check.
		if (reference == null) {
			return null;
		}
		// Only the tag "01|" is understood, and any other text fails with an
		// IllegalArgumentException.
		if (!reference.startsWith("01|")) {
			throw new IllegalArgumentException("Unknown ref handler");
		}

		SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
		// The first '|' ends the tag, and the remainder, which holds ']' but no '|', is the
		// AesCrypto text.
		return AesCrypto.decrypt(reference.substring(reference.indexOf('|') + 1), key);
	}

	// 256-bit AES key (placeholder value)
	private static final byte[] secretKey = new byte[]{
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00
	};
}
