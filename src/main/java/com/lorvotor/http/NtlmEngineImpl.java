/*
 * Builds NTLM handshake messages with jcifs and returns them Base64-encoded. generateType1Msg
 * makes the opening message with fixed flags and the given domain and workstation.
 * generateType3Msg decodes the server's Base64 challenge, takes its flags with some bits cleared,
 * and builds the response from the credentials.
 */
package com.lorvotor.http;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public final class NtlmEngineImpl implements NTLMEngine {
	public NtlmEngineImpl() {
	}

	@Override
	public String generateType1Msg(String domain, String workstation) {

		Type1Message t1 = new Type1Message(-1610055676, domain, workstation);
		byte[] msg = t1.toByteArray();

		String base64encoded = Base64.encode(msg);
		return base64encoded;
	}

	@Override
	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {

		Type2Message t2;
		try {
			// A challenge that cannot be parsed becomes an NTLMEngineException, which the NTLM
			// scheme reports as an authentication failure.
			t2 = new Type2Message(Base64.decode(challenge));
		} catch (IOException e) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}

		// Clear the target type flags
		int flags = t2.getFlags() & ~0x30000;

		// jcifs takes password, domain, username, which is a different order from this method's
		// parameters.
		Type3Message t3 = new Type3Message(t2, password, domain, username, workstation, flags);
		byte[] msg = t3.toByteArray();
		String base64encoded = Base64.encode(msg);
		return base64encoded;
	}

}
