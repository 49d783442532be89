/*
 * Decompresses one deflate-coded zip entry. reset wraps the source in an InflaterInputStream over
 * a raw (nowrap) Inflater, because zip data carries no zlib header. The read and skip calls count
 * inflated bytes against the entry's uncompressed size, and close releases both the stream and the
 * Inflater.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class InflatingDecompressor extends ZipDecompressor {
	private int uncompressedSize = 0;
	private InflaterInputStream inflaterStream = null;
	private Inflater inflater = null;
	private long bytesRead = 0;

	public InflatingDecompressor(InputStream source, ZipEntryHeader header) throws IOException {
		reset(source, header);
	}

	void reset(InputStream source, ZipEntryHeader info) throws IOException {
		if (inflaterStream != null) {
			// Closing the previous stream also closes the source it wrapped.
			inflaterStream.close();
			inflaterStream = null;
		}

		bytesRead = 0;
		// The buffer size is the entry's uncompressed size held between 1024 and 65535, so 500
		// gives 1024 and 10000 gives 10000.
		int size = Math.max(1024, (int) Math.min(info.uncompressedSize, 65535L));

		inflaterStream = new InflaterInputStream(source, inflater = new Inflater(true), size);
		uncompressedSize = info.uncompressedSize;
		// A size of zero or less is treated as unknown, which leaves reads bounded only by the end
		// of the inflated data.
		if (uncompressedSize <= 0) uncompressedSize = Integer.MAX_VALUE;
	}

	@Override
	public int available() {
		int available = 0;

		try {
			// InflaterInputStream reports 0 once the end of the data is reached, so this returns 0
			// then and the remaining count otherwise.
			if (inflaterStream.available() != 0) available = (int) (uncompressedSize - bytesRead);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return available;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int byteCount) throws IOException {
		if (buffer == null) return 0;

		if (inflaterStream == null) throw new IOException();

		int bytes = inflaterStream.read(buffer, offset, byteCount);

		if (bytes != -1) bytesRead += bytes;

		return bytes;
	}

	@Override
	public int read() {
		return (uncompressedSize > 0) ? 0 : -1;
	}

	@Override
	public synchronized void close() throws IOException {
		// The stream does not end an Inflater it was given, so its native memory is freed here.
		if (inflaterStream != null) {
			inflaterStream.close();
			inflaterStream = null;
			inflater.end();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if (byteCount < 0) throw new IOException("InflatingDecompressor:skip err");

		// Clamped to what is left: with size 100 and 90 bytes read, skip(50) becomes skip(10).
		byteCount = (byteCount > uncompressedSize - bytesRead) ? uncompressedSize - bytesRead : byteCount;

		final long skipped = inflaterStream.skip(byteCount);
		bytesRead += skipped;
		return skipped;
	}
}
