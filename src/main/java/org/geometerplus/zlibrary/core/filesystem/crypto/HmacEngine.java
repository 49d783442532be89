/*
 * Wraps a JCE Mac for one named HMAC algorithm behind MacEngine, for use by Pbkdf2. The
 * constructor looks the algorithm up, init keys it with raw password bytes, and each doFinal
 * returns one MAC and leaves the Mac ready for the next message under the same key. Lookup and key
 * failures surface as unchecked RuntimeException.
 */
package org.geometerplus.zlibrary.core.filesystem.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacEngine implements MacEngine {
	protected Mac mac;
	protected String algorithm;
	protected int macLength;
	
	public HmacEngine(String algorithm) {
		this.algorithm = algorithm;
		try {
			mac = Mac.getInstance(algorithm);
			// The length is fixed per algorithm, for example 32 bytes for HmacSHA256, so it is
			// read once here.
			macLength = mac.getMacLength();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] doFinal(byte[] input) {
		return mac.doFinal(input);
	}

	@Override
	public int getMacLength() {
		return macLength;
	}

	@Override
	public void init(byte[] password) {
		try {
			// The key is tagged with the same algorithm name the Mac was created with.
			mac.init(new SecretKeySpec(password, algorithm));
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * update is not part of MacEngine; it feeds input in pieces before a doFinal.
	 */
	public void update(byte input[], int offset, int length) {
		try {
			mac.update(input, offset, length);
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		}
	}
}
