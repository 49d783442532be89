package org.geometerplus.zlibrary.core.filesystem.crypto;

import org.geometerplus.zlibrary.core.filesystem.zip.ZipException;

/**
 * Decrypts an entry's data in place, continuing from where the previous call stopped.
 */
public interface Decrypter {
	/**
	 * Calls must cover the data in order, each continuing the last.
	 */
	public void decryptData(byte[] buff, int start, int len) throws ZipException;
}
