/*
 * Reads the raw stored bytes of one zip entry from a ZipInputBuffer, never past the entry's
 * compressed size, and decrypts them in place when the entry is encrypted. The constructor
 * consumes any encryption header first and takes its length out of the readable total. Every read
 * method then counts against that total, and close resets it to 0 so that later reads report end
 * of stream.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.filesystem.crypto.AesDecrypter;
import org.geometerplus.zlibrary.core.filesystem.crypto.Decrypter;
import org.geometerplus.zlibrary.core.filesystem.crypto.StandardDecrypter;

public class ZipEntryStream extends InputStream {
	private final ZipInputBuffer source;
	private Decrypter decrypter = null;
	private long totalSize;
	private byte[] singleByte = new byte[1];
	private byte[] blockBuffer = new byte[16];
	private int blockPos = 0;
	private int blockCount = 0;
	private boolean blockMode = false;
	private long bytesRead = 0;

	public ZipEntryStream(ZipInputBuffer source, ZipEntryHeader info) throws IOException {
		this.totalSize = info.compressedSize;

		//加密支持
		if (info.encryptionType == 1) {
			// Type 1: a 12-byte header comes before the data and is handed to StandardDecrypter.
			byte data[] = new byte[12];

			source.read(data, 0, data.length);
			decrypter = new StandardDecrypter(info, data);
			totalSize -= data.length;
		} else if (info.encryptionType == 2) {
			int saltLength = 0;

			// Strengths 1 to 3 (AES-128, 192, 256) have 8, 12 and 16-byte salts; any other value
			// leaves the salt empty.
			switch (info.aesInfo.getModTime()) {
				case 1:
					saltLength = 8;
					break;
				case 2:
					saltLength = 12;
					break;
				case 3:
					saltLength = 16;
					break;
			}
			// The salt, the 2-byte verifier and 10 further bytes are not entry data. With strength
			// 3 and a compressed size of 1028, 1000 bytes remain readable.
			totalSize -= saltLength + 2 + 10;

			byte[] salt = new byte[saltLength];

			source.read(salt);
			byte[] verifier = new byte[2];

			source.read(verifier);
			decrypter = new AesDecrypter(info, salt, verifier);
			// AES data is decrypted in whole 16-byte blocks, so reads are kept block-aligned.
			blockMode = true;
		}

		this.source = source;
	}

	@Override
	public int available() {
		long available = totalSize - bytesRead;

		if (available > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;

		return (int) available;
	}

	@Override
	public int read() throws IOException {
		int result = -1;

		if (blockMode) {
			// blockPos 0 means nothing buffered yet, blockCount that the buffer is used up; the last
			// block of the entry may hold fewer than 16 bytes.
			if (blockPos == 0 || blockPos == blockCount) {
				blockCount = read(blockBuffer);
				if (blockCount == -1)
					return result;
				blockPos = 0;
			}

			// Example: with 20 bytes left, the first refill gets 16 bytes and the last gets 4,
			// which sets blockCount to 4.
			result = blockBuffer[blockPos++] & 0xFF;
		} else {
			if (read(singleByte) != -1)
				result = singleByte[0] & 0xFF;
		}

		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {
		// Clamps the request to what is left; when nothing is left, this reports end of stream.
		if (byteCount > totalSize - bytesRead) {
			byteCount = (int) (totalSize - bytesRead);
			if (byteCount == 0)
				return -1;
		}

		// block ciphers need whole 16-byte blocks except at the end of the entry
		if (blockMode && bytesRead + byteCount < totalSize) {
			// Example: a request for 50 with 100 left is cut to 48, while a request that reaches
			// the end is not trimmed.
			if (byteCount % 16 != 0)
				byteCount -= byteCount % 16;
		}

		int bytes = source.read(buffer, offset, byteCount);

		if (bytes > 0 && decrypter != null) {
			try {
				// Only the bytes actually read are decrypted, and a decryption failure becomes an
				// IOException with the same message.
				decrypter.decryptData(buffer, offset, bytes);
			} catch (ZipException e) {
				throw new IOException(e.getMessage());
			}
		}

		if (bytes > 0)
			bytesRead += bytes;

		return bytes;
	}

	@Override
	public void close() throws IOException {
		source.close();

		// Zeroing both counts makes any later read return -1.
		bytesRead = 0;
		totalSize = 0;
		decrypter = null;
	}
}
