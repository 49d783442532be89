/*
 * Finds the end-of-central-directory record by scanning the archive's tail backwards. It then
 * seeks to the central directory and reads each entry's fixed fields, name, extra and comment in
 * their stored order. The fields are copied into both a ZipCentralHeader and a ZipEntry; only the
 * ZipEntry is kept, keyed by name in directory order.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Reads the central directory, found through the end record at the archive's tail (after any
 * comment), into ZipEntry objects by name.
 */
final class ZipDirectoryReader {
	private static final int END_SIGNATURE = 0x06054b50;
	private static final int CENTRAL_SIGNATURE = 0x02014b50;

	LinkedHashMap readEntries(ZipInputBuffer input) throws IOException {
		final int size = input.available();
		// The end record is at least 22 bytes and may be followed by a comment of up to 0xFFFF
		// bytes, so only that much of the tail is read; a 100-byte archive is read whole.
		final int tailStart = Math.max(0, size - 22 - 0xFFFF);
		input.seekTo(tailStart);
		final byte[] tail = new byte[size - tailStart];
		int count = 0;
		while (count < tail.length) {
			final int n = input.read(tail, count, tail.length - count);
			if (n <= 0) break;
			count += n;
		}
		// The scan starts at the last place a 22-byte record fits and moves back one byte at a
		// time, so the record nearest the end wins.
		int end = count - 22;
		while (end >= 0 && readInt(tail, end) != END_SIGNATURE) end--;
		if (end < 0) throw new ZipException("End of central directory not found");
		// Offset 10 holds the total entry count, and offset 16 holds the directory's start.
		final int entries = readShort(tail, end + 10);
		input.seekTo(readInt(tail, end + 16));

		final LinkedHashMap map = new LinkedHashMap();
		for (int i = 0; i < entries; i++) {
			if (input.readInt() != CENTRAL_SIGNATURE) throw new ZipException("Bad central directory");
			final ZipCentralHeader central = new ZipCentralHeader();
			final ZipEntry entry = new ZipEntry();
			central.setVersionMade(input.readShort());
			final int versionNeeded = input.readShort();
			central.setVersionNeeded(versionNeeded);
			entry.setVersionNeeded(versionNeeded);
			final int flags = input.readShort();
			central.setFlags(flags);
			entry.setFlags(flags);
			central.setCompressionMethod(input.readShort());
			entry.setModTime(input.readShort());
			entry.setModDate(input.readShort());
			entry.setCrc(input.readInt());
			// Masking keeps sizes above 2^31 positive.
			entry.setCompressedSize(input.readInt() & 0xFFFFFFFFL);
			entry.setUncompressedSize(input.readInt() & 0xFFFFFFFFL);
			final int nameLength = input.readShort();
			final int extraLength = input.readShort();
			final int commentLength = input.readShort();
			final int diskStart = input.readShort();
			central.setDiskStart(diskStart);
			entry.setDiskStart(diskStart);
			final int internalAttributes = input.readShort();
			central.setInternalAttributes(internalAttributes);
			entry.setInternalAttributes(internalAttributes);
			central.setExternalAttributes(input.readInt() & 0xFFFFFFFFL);
			final long offset = input.readInt() & 0xFFFFFFFFL;
			central.setOffset(offset);
			entry.setLocalHeaderOffset(offset);
			final boolean utf8 = (flags & 0x800) != 0;
			final String name = readText(input, nameLength, utf8);
			// Extra fields are skipped; only their length is kept.
			input.skip(extraLength);
			final String comment = readText(input, commentLength, utf8);
			central.setComment(comment);
			entry.setComment(comment);

			entry.setVersionMade(central.getVersionMade());
			entry.setCompressionMethod(central.getCompressionMethod());
			entry.setExtraLength(extraLength);
			entry.setFileName(name);
			entry.setUtf8(utf8);
			entry.setEncrypted((flags & 0x01) != 0);
			entry.setDataDescriptor((flags & 0x08) != 0);
			// MS-DOS attribute 0x10 marks a folder, as does a trailing '/'.
			entry.setDirectory(name.endsWith("/") || (central.getExternalAttributes() & 0x10) != 0);
			map.put(name, entry);
		}
		return map;
	}

	private static String readText(ZipInputBuffer input, int length, boolean utf8) throws IOException {
		final byte[] bytes = new byte[length];
		int count = 0;
		while (count < length) {
			final int n = input.read(bytes, count, length - count);
			// A short read ends with a ZipException rather than a truncated name.
			if (n <= 0) throw new ZipException("unexpected end of file");
			count += n;
		}
		// Names and comments without the UTF-8 flag are decoded as GBK.
		return new String(bytes, utf8 ? "UTF-8" : "gbk");
	}

	private static int readShort(byte[] data, int offset) {
		// Little-endian: bytes 0x34 then 0x12 give 0x1234.
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	private static int readInt(byte[] data, int offset) {
		return readShort(data, offset) | readShort(data, offset + 2) << 16;
	}
}
