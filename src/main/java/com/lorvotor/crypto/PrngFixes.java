package com.lorvotor.crypto;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Fix for the weakly seeded SecureRandom of API 16-18: reseeds the OpenSSL generator from
 * /dev/urandom. Other API levels need nothing.
 */
public final class PrngFixes {
	private PrngFixes() {
	}

	/**
	 * @throws SecurityException when the generator cannot be reseeded
	 */
	public static void apply() {
		if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) {
			return;
		}
		try {
			byte[] seed = new byte[1024];
			try (DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"))) {
				in.readFully(seed);
			}
			Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
					.getMethod("RAND_seed", byte[].class).invoke(null, seed);
		} catch (Exception e) {
			throw new SecurityException("Failed to reseed the OpenSSL PRNG", e);
		}
	}
}
