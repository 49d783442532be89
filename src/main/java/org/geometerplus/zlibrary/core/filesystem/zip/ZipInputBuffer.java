/*
 * Buffers reads from an InputSource and counts every byte consumed in bytesRead, which serves as
 * the current archive offset. Little-endian readShort and readInt serve header parsing. seekTo
 * moves forward by skipping, and backward by reopening the source and skipping from its start, so
 * each getInputStream call must return a stream positioned at the beginning.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.filesystem.InputSource;

final class ZipInputBuffer extends InputStream {
	private final InputSource source;
	private InputStream inputStream;
	private final byte[] buffer;
	int bufferedCount;
	int bufferPosition;

	private int bytesRead;

	public ZipInputBuffer(InputSource source, int bufferSize) throws IOException {
		this.source = source;
		inputStream = source.getInputStream();
		buffer = new byte[bufferSize];
		bufferedCount = 0;
		bufferPosition = 0;
	}

	public ZipInputBuffer(InputSource source) throws IOException {
		this(source, 1024);
	}

	@Override
	public int available() throws IOException {
		return inputStream.available() + bufferedCount;
	}
	
	int getPosition() {
		return bytesRead;
	}

	@Override
	public int read(byte[] array, int offset, int length) throws IOException {
		// Serves buffered bytes first, then reads the rest straight into the caller's array
		// without refilling the buffer; returns -1 only when neither gave a byte.
		int bNum = bufferedCount;
		if (length < bNum) {
			bNum = length;
		}
		if (bNum > 0) {
			System.arraycopy(buffer, bufferPosition, array, offset, bNum);
			length -= bNum;
			bufferedCount -= bNum;
			bufferPosition += bNum;
			offset += bNum;
		}
		if (length > 0) {
			final int count = inputStream.read(array, offset, length);
			if (count >= 0) {
				bNum += count;
			}
		}
		bytesRead += bNum;
		return (bNum <= 0) ? -1 : bNum;
	}

	@Override
	public int read() throws IOException {
		bytesRead++;
		if (bufferedCount <= 0) {
			bufferPosition = 0;
			bufferedCount = inputStream.read(buffer);
			if (bufferedCount <= 0) {
				return -1;
			}
		}
		bufferedCount--;
		return buffer[bufferPosition++] & 0xFF;
	}
	
	int readShort() throws IOException {
		int b = read();
		int n = read();
		if (n < 0) {
			throw new ZipException("unexpected end of file at position " + getPosition());
		}
		// Little-endian: bytes 0x34 then 0x12 give 0x1234.
		return b + (n << 8);
	}

	int readInt() throws IOException {
		int b = read();
		int n = read();
		int n2 = read();
		int n3 = read();
		if (n3 < 0) {
			throw new ZipException("unexpected end of file at position " + getPosition());
		}
		return b + (n << 8) + (n2 << 16) + (n3 << 24);
	}

	String readString(int len) throws IOException
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)read();
		return new String(chars);
	}

	@Override
	public long skip(long skipAhead) throws IOException {
		// With 100 bytes buffered, skipping 300 drops the buffer and skips 200 in the stream,
		// reading and discarding whatever that skip left over. The return is the count actually
		// passed.
		if (bufferedCount < skipAhead) {
			long bytesToSkip = skipAhead - bufferedCount;
			bufferedCount = 0;
			long bytesLeft = bytesToSkip - inputStream.skip(bytesToSkip);
			while (bytesLeft > 0) {
				final int read = inputStream.read(
					buffer, 0, Math.min((int)bytesLeft, buffer.length)
				);
				if (read <= 0) {
					break;
				}
				bytesLeft -= read;
			}
			bytesRead += (skipAhead - bytesLeft);
			return skipAhead - bytesLeft;
		} else {
			bufferedCount -= skipAhead;
			bufferPosition += skipAhead;
			bytesRead += skipAhead;
			return skipAhead;
		}
	}

	/**
	 * Reopens the source and skips to bytesRead - n, so going back rereads everything before the
	 * target.
	 */
	public void seekBack(int n) throws IOException{
		if (n > 0) {
			inputStream.close();
			inputStream = source.getInputStream();
			bufferedCount = 0;
			bufferPosition = 0;
			n = (bytesRead - n);
			bytesRead = 0;
			skip(n);
		}
	}
	/**
	 * Moves the current read position to the given offset.
	 */
	public void seekTo(int n) throws IOException{
		// A target equal to bytesRead calls seekBack(0), which does nothing, so seekTo(0) on a
		// fresh buffer costs nothing.
		if (bytesRead < n) {
			skip(n - bytesRead);
		} else {
			seekBack(bytesRead - n);
		}
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
		bufferedCount = 0;
	}
}
