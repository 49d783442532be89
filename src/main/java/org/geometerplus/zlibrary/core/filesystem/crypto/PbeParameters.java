/*
 * Holds the key-derivation settings that Pbkdf2 reads: the MAC algorithm name handed to
 * HmacEngine, the charset for password chars, the salt and the iteration count.
 */
package org.geometerplus.zlibrary.core.filesystem.crypto;

public class PbeParameters {
	protected String algorithm;
	protected String encoding;
	protected byte[] salt;
	protected int iterationCount;
	protected byte[] cachedKey;
	
	/**
	 * Defaults are UTF-8, no salt (Pbkdf2 then uses an empty one) and 1000 iterations, with the
	 * algorithm left null.
	 */
	public PbeParameters() {
		this.algorithm = null;
		this.encoding = "UTF-8";
		this.salt = null;
		this.iterationCount = 1000;
		this.cachedKey = null;
	}
	
	public PbeParameters(String algorithm, String encoding, byte[] salt, int iterationCount) {
		this.algorithm = algorithm;
		this.encoding = encoding;
		this.salt = salt;
		this.iterationCount = iterationCount;
		this.cachedKey = null;
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public byte[] getSalt() {
		return salt;
	}

	public String getAlgorithm() {
		return algorithm;
	}

}
