/*
 * Derives key bytes from a password with the PBKDF2 scheme over an HMAC. deriveKey turns the chars
 * into bytes and keys the MAC with them, then pbkdf2 fills whole MAC-sized blocks through
 * computeBlock and trims the result to the requested length. The MacEngine is created lazily from
 * the parameters' algorithm and reused, and it is re-keyed on each call, so concurrent calls on
 * one instance share the same keyed MAC.
 */
package org.geometerplus.zlibrary.core.filesystem.crypto;

import java.nio.charset.Charset;

public class Pbkdf2 {
	protected PbeParameters params;
	protected MacEngine mac;
	
	public Pbkdf2() {
		this.params = null;
		this.mac = null;
	}
	
	public Pbkdf2(PbeParameters params) {
		this.params = params;
		this.mac = null;
	}
	
	/**
	 * Needs params set. A length of 0 asks for exactly one MAC output, for example 32 bytes with
	 * HmacSHA256.
	 */
	public byte[] deriveKey(char[] password, int length) {
		if (password == null) {
			throw new NullPointerException();
		}
		
		initMac(passwordToBytes(password, params.encoding));
		
		if (length == 0) {
			length = mac.getMacLength();
		}

		return pbkdf2(mac, params.getSalt(), params.getIterationCount(), length);
	}
	
	/**
	 * The password's chars in the given encoding, so that no two passwords give the same bytes.
	 */
	public static byte[] passwordToBytes(char[] password, String encoding) {
		if (password == null) {
			throw new NullPointerException();
		}
		
		return new String(password).getBytes(Charset.forName(encoding));
	}
	
	protected void initMac(byte password[]) {
		if (mac == null) mac = new HmacEngine(params.getAlgorithm());
		mac.init(password);
	}
	
	protected byte[] pbkdf2(MacEngine mac, byte[] salt, int count, int keyLength) {
		if (salt == null) salt = new byte[0];
		
		byte[] key;
		
		int macLength = mac.getMacLength();
		// Example: keyLength 40 with a 32-byte MAC gives 2 blocks and lastLen 8. A keyLength of 64
		// gives 2 blocks and lastLen 32, so no trim is needed.
		int numBlocks = blockCount(keyLength, macLength);
		int lastLen = keyLength - (numBlocks-1) * macLength;
		
		byte[] tempKey = new byte[numBlocks * macLength];
		
		int offset = 0;

		for (int i = 1; i <= numBlocks; ++i) {
			computeBlock(tempKey, offset, mac, salt, count, i);
			offset += macLength;
		}

		// A short last block means the buffer is longer than asked for, so only the first
		// keyLength bytes are copied out.
		if(lastLen < macLength) {
			key = new byte[keyLength];
			System.arraycopy(tempKey, 0, key, 0, keyLength); 
		} else {
			key = tempKey;
		}
		
		return key;
	}
	
	protected int blockCount(int length, int macLength) {
		// Rounds up: 40/32 is 1, and the remainder of 8 adds one block, giving 2.
		return length / macLength + ((length % macLength > 0) ? 1 : 0);
	}
	
	/**
	 * Block i is U1 xor ... xor Ucount. U1 is the MAC of the salt followed by the big-endian
	 * index, and each later U is the MAC of the previous one. buf0 starts at zero, so the first
	 * xor copies U1.
	 */
	protected void computeBlock(byte[] key, int offset, MacEngine mac, byte[] salt, int count, int blockIndex) {
		byte[] buf0 = new byte[mac.getMacLength()];
		byte[] buf1 = new byte[salt.length + 4];
		
		System.arraycopy(salt, 0, buf1, 0, salt.length);
		writeInt(buf1, salt.length, blockIndex);
		
		for (int i = 0; i < count; ++i) {
			buf1 = mac.doFinal(buf1);
			xorInto(buf0, buf1);
		}
		
		System.arraycopy(buf0, 0, key, offset, buf0.length); 
	}
	
	protected void xorInto(byte a[], byte b[]) {
		for (int i = 0; i < a.length; ++i) {
			a[i] ^= b[i];
		}
	}
	
	protected void writeInt(byte buf[], int offset, int value) {
		// The byte casts keep the low 8 bits, so index 1 becomes 00 00 00 01 and 258 becomes 00 00
		// 01 02.
		buf[offset+0] = (byte) (value / 16777216);
		buf[offset+1] = (byte) (value / 65536);
		buf[offset+2] = (byte) (value / 256);
		buf[offset+3] = (byte) value;
	}
}
