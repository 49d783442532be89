/*
 * Finds a regular entry by walking the tar headers and skipping each non-matching entry's data. It
 * then serves reads capped by the entry's size, so the stream ends where the entry ends.
 */
package org.geometerplus.zlibrary.core.filesystem.tar;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of the regular file named name in a tar stream; its header is found by scanning.
 */
final class TarEntryInputStream extends InputStream {
	private final InputStream base;
	private int remaining;

	TarEntryInputStream(InputStream base, String name) throws IOException {
		this.base = base;
		final TarHeader header = new TarHeader();
		while (header.readHeader(base)) {
			if (header.regular && name.equals(header.Name)) {
				remaining = header.size;
				return;
			}
			// Data fills whole 512-byte blocks, so a size of 1000 skips 1024 bytes.
			final int offset = (header.size + 511) & ~511;
			// An overflowing size or a short skip ends the search.
			if (offset < 0 || base.skip(offset) != offset) break;
			header.clearName();
		}
		base.close();
		throw new IOException("Entry " + name + " is not found");
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) return -1;
		final int b = base.read();
		if (b >= 0) remaining--;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) return -1;
		// Never asks for more than remains, so bytes of the next header are not returned.
		final int n = base.read(b, off, Math.min(len, remaining));
		if (n > 0) remaining -= n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		final long skipped = base.skip(Math.min(n, remaining));
		remaining -= skipped;
		return skipped;
	}

	@Override
	public int available() {
		return remaining;
	}

	@Override
	public void close() throws IOException {
		base.close();
	}
}
