/*
 * Opens a tracked buffer from the archive reader, seeks past the entry's local header and wraps
 * the buffer first in a ZipEntryStream and then in a decompressor. The decompressor serves every
 * read, skip and available call. Closing ends the decompressor first, then hands the buffer back
 * to the reader and closes it.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * An entry's data: read from the archive after its local header, decrypted by ZipEntryStream and
 * decompressed. A decrypter that refuses the password sets the reader's password error.
 */
final class ZipEntryInputStream extends InputStream {
	private final ZipArchiveReader reader;
	private final ZipInputBuffer buffer;
	private final ZipDecompressor decompressor;

	ZipEntryInputStream(ZipArchiveReader reader, ZipEntryHeader header) throws IOException {
		this.reader = reader;
		buffer = reader.openTrackedStream();
		final ZipEntryStream stream;
		try {
			buffer.seekTo(header.endOffset);
			stream = new ZipEntryStream(buffer, header);
		} catch (IOException e) {
			// The buffer is released here because the caller gets no object to close when
			// construction fails.
			close(buffer);
			if (e instanceof ZipException) reader.setErrorCode(reader.passwordErrorCode);
			throw e;
		}
		decompressor = ZipDecompressor.create(stream, header);
	}

	private void close(ZipInputBuffer stream) throws IOException {
		reader.releaseStream(stream);
		stream.close();
	}

	@Override
	public int read() throws IOException {
		final byte[] one = new byte[1];
		// Masking with 0xFF returns bytes as 0 to 255, which keeps -1 free to mean end of data.
		return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return decompressor.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return decompressor.skip(n);
	}

	@Override
	public int available() throws IOException {
		return decompressor.available();
	}

	@Override
	public void close() throws IOException {
		decompressor.close();
		close(buffer);
	}
}
