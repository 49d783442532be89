/*
 * Decrypts WinZip AES entry data as a keyed stream. The constructor derives keys from the header's
 * password and checks the verifier. decryptData then XORs bytes with blocks made by encrypting an
 * incrementing counter, and it carries its position across calls.
 */
package org.geometerplus.zlibrary.core.filesystem.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.geometerplus.zlibrary.core.filesystem.zip.ZipEntryHeader;
import org.geometerplus.zlibrary.core.filesystem.zip.ZipException;

/**
 * WinZip AES: the key (twice the salt's length) and the 2-byte verifier come from PBKDF2 with
 * HmacSHA1 over 1000 rounds; data is XORed with AES of a little-endian counter that starts at 1.
 */
public class AesDecrypter implements Decrypter {
	private final Cipher cipher;
	private final byte[] counter = new byte[16];
	private byte[] keyStream = new byte[16];
	private int keyStreamPos = 16;

	public AesDecrypter(ZipEntryHeader header, byte[] salt, byte[] verifier) throws ZipException {
		final char[] password = header.getPassword();
		if (password == null) throw new ZipException("Password is needed");
		// For example, a 16-byte salt gives a 32-byte AES key; 66 bytes are derived, and bytes 64
		// and 65 must match the verifier.
		final int keyLength = salt.length * 2;
		final byte[] keys = new Pbkdf2(new PbeParameters("HmacSHA1", "UTF-8", salt, 1000))
			.deriveKey(password, keyLength * 2 + 2);
		if (keys[keyLength * 2] != verifier[0] || keys[keyLength * 2 + 1] != verifier[1]) {
			throw new ZipException("Wrong password");
		}
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, keyLength, "AES"));
		} catch (GeneralSecurityException e) {
			throw new ZipException(e);
		}
	}

	public void decryptData(byte[] buff, int start, int len) throws ZipException {
		for (int i = start; i < start + len; i++) {
			if (keyStreamPos == 16) {
				// Adds one to the little-endian counter and carries into the next byte while a
				// byte wraps to zero; because this happens before use, the first block encrypts 1.
				for (int j = 0; j < 16 && ++counter[j] == 0; j++);
				try {
					keyStream = cipher.doFinal(counter);
				} catch (GeneralSecurityException e) {
					throw new ZipException(e);
				}
				keyStreamPos = 0;
			}
			buff[i] ^= keyStream[keyStreamPos++];
		}
	}
}
