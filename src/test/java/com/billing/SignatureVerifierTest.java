package com.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

	@Test
	public void onlyASignatureOfTheDataUnderTheKeyVerifies() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"productId\":\"p\",\"purchaseState\":0}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		assertTrue(SignatureVerifier.verifyPurchase(key, data, signature));
		assertFalse(SignatureVerifier.verifyPurchase(key, data.replace('0', '1'), signature));
		assertFalse(SignatureVerifier.verifyPurchase(key, data, ""));
		assertFalse(SignatureVerifier.verifyPurchase("bm90IGEga2V5", data, signature));
	}
}
