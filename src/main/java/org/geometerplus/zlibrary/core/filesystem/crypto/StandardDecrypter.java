package org.geometerplus.zlibrary.core.filesystem.crypto;

import net.lingala.zip4j.crypto.engine.ZipCryptoEngine;

import org.geometerplus.zlibrary.core.filesystem.zip.ZipEntryHeader;
import org.geometerplus.zlibrary.core.filesystem.zip.ZipException;

/**
 * The traditional ZIP encryption. The last of the 12 header bytes, once decrypted, must be the top
 * byte of the entry's CRC (of its time when a data descriptor follows), else the password is wrong.
 */
public class StandardDecrypter implements Decrypter {
	private final ZipCryptoEngine engine = new ZipCryptoEngine();

	public StandardDecrypter(ZipEntryHeader header, byte[] encryptionHeader) throws ZipException {
		final char[] password = header.getPassword();
		if (password == null) throw new ZipException("Password is needed");
		engine.initKeys(password, false);
		// Decrypting the 12 header bytes also moves the keys on, so data decryption must continue
		// straight from here.
		decryptData(encryptionHeader, 0, encryptionHeader.length);
		// With flag bit 3 the CRC follows the data, so the high byte of the time is checked
		// instead.
		final byte check = (byte)((header.flags & 0x08) != 0 ? header.modificationTime >> 8 : header.crc32 >>> 24);
		if (encryptionHeader[11] != check) throw new ZipException("Wrong password");
	}

	public void decryptData(byte[] buff, int start, int len) throws ZipException {
		for (int i = start; i < start + len; i++) {
			// The keys take in the plain byte, so bytes must go through in order.
			final byte b = (byte)(buff[i] ^ engine.decryptByte());
			engine.updateKeys(b);
			buff[i] = b;
		}
	}
}
