package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * The class that returns the content of ZIP file entry that is stored.
 *
 */
public class StoredEntryStream extends ZipDecompressor {
	private int bytesRead;
	private final ZipEntryHeader header;
	private final InputStream input;

	/**
	 * Creates the object extending <code>InputStream</code> and returning
	 * content of ZIP file entry that is stored.
	 * @param origin source <code>InputStream</code>
	 * @param header the header of the ZIP entry
	 */
	public StoredEntryStream(InputStream origin, ZipEntryHeader header) {
		this.header = header;
		input = origin;
	}

	/**
	 * Every read is capped at the bytes left in the entry, so the stream ends at uncompressedSize
	 * rather than at the end of the underlying stream. With 100 bytes and 60 read, a request for
	 * 80 becomes 40.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (len > header.uncompressedSize - bytesRead) {
			len = header.uncompressedSize - bytesRead;
			if (len == 0) {
				return -1;
			}
		}
		final int n = input.read(b, off, len);
		if (n > 0) {
			bytesRead += n;
		}
		return n;
	}

	public int read() throws IOException {
		final int res;
		if (bytesRead < header.uncompressedSize) {
			res = input.read();
			if (res != -1) {
				++bytesRead;
			}
		} else {
			res = -1;
		}
		return res;
	}

	/**
	 * Reports bytes left in the entry, not in the underlying stream.
	 */
	public int available() {
		return header.uncompressedSize - bytesRead;
	}

	public void close() throws IOException {
		input.close();
	}

	/**
	 * Skips given number of bytes.
	 * @param n bytes to skip
	 */
	public long skip(long n) throws IOException {
		// Negative counts are rejected rather than passed to the underlying stream.
		if (n < 0) {
			throw new IOException("StoredEntryStream:skip err");
		}
		if (n > header.uncompressedSize - bytesRead) {
			n = header.uncompressedSize - bytesRead;
		}
		n = input.skip(n);
		bytesRead += n;
		return n;
	}
}
