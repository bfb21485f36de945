/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and packs a fresh random
 * IV with each ciphertext as two Base64 strings joined by ']'. decrypt splits that text back
 * apart, so it accepts only the layout that encrypt produces, and it needs the same key. Checked
 * cipher errors are rethrown as unchecked RuntimeExceptions.
 */
package com.lorvotor.crypto;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class AesCrypto {

	/**
	 * One shared SecureRandom supplies every IV.
	 */
	@SuppressLint("TrulyRandom")
	private static final SecureRandom random = new SecureRandom();

	private static byte[] randomBytes(int length) {
		byte[] result = new byte[length];
		random.nextBytes(result);
		return result;
	}

	/**
	 * Encrypts with a random IV; the result is "base64(iv)]base64(ciphertext)".
	 */
	public static String encrypt(String value, SecretKey key) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV length equals the cipher block size, 16 bytes for AES, which Base64 turns
			// into 24 characters.
			byte[] iv = randomBytes(c.getBlockSize());
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] data = c.doFinal(value.getBytes(Charset.defaultCharset()));
			// ']' is not in the Base64 alphabet, so the separator cannot appear inside either
			// part. For example, a 5-byte string pads to 16 ciphertext bytes.
			return String.format("%s%s%s", toBase64(iv), "]", toBase64(data));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	private static byte[] fromBase64(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}

	public static String decrypt(String value, SecretKey key) {
		try {
			// String.split drops trailing empty parts, so text such as "abc]" yields one part and
			// is rejected, as is text with more than one ']'. A wrong key or damaged data usually
			// fails in doFinal with a padding error, which is rethrown as a RuntimeException.
			String[] parts = value.split("]");
			if (parts.length != 2) {
				throw new IllegalArgumentException("Invalid encrypted text format");
			}
			byte[] iv = fromBase64(parts[0]);
			byte[] data = fromBase64(parts[1]);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] result = c.doFinal(data);
			return new String(result, Charset.defaultCharset());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
