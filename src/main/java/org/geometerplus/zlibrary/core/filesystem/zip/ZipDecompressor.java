/*
 * Base type for the decoders that turn one zip entry's stored bytes into its contents. create
 * picks the decoder from the entry's compression method, either stored (0) or deflate (8).
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public abstract class ZipDecompressor {

	protected ZipDecompressor() {
	}

	public abstract int read(byte[] buffer, int offset, int byteCount) throws IOException;
	public abstract void close() throws IOException;
	public abstract int read() throws IOException;
	public abstract long skip(long byteCount) throws IOException;

	/**
	 * -1 means the decoder gives no count; InflatingDecompressor overrides this.
	 */
	public int available() {
		return -1;
	}

	static void closeQuietly(ZipDecompressor stream) {
		try {
			stream.close();
		} catch (IOException e) {
			// Errors on close are printed and swallowed.
			e.printStackTrace();
		}
	}

	static ZipDecompressor create(InputStream source, ZipEntryHeader info) throws IOException {
		switch (info.compressionMethod) {
			case 0:
				return new StoredEntryStream(source, info);
			case 8:
				return new InflatingDecompressor(source, info);
			default:
				throw new ZipException("Unsupported method of compression");
		}
	}

	/**
	 * Accepts exactly the two methods create handles, so the two switches must change together.
	 */
	static boolean isSupported(ZipEntryHeader info) {
		switch (info.compressionMethod) {
			case 0:
			case 8:
				return true;
			default:
				break;
		}
		return false;
	}

	private static Queue inflaterPool = new LinkedList();
}
