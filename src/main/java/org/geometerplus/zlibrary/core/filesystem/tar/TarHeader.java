/*
 * Reads the fields of one 512-byte tar header block that TarFile needs (name, size and whether the
 * entry is a regular file) and leaves the stream at the start of the entry's data. Names are
 * decoded as UTF-8 when their bytes form valid UTF-8 and as GBK otherwise. GNU long-name records
 * are followed, so the header ends up carrying the full name.
 */
package org.geometerplus.zlibrary.core.filesystem.tar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

class TarHeader {
	boolean regular;
	String Name;
	int size;

	private static String decodeName(byte[] raw) {
		String encoding = (isUtf8(raw, raw.length)) ? "UTF-8" : "gbk";
		
		
		try {
			String string = new String(raw, encoding);			

			// Name fields are NUL-padded, so the text ends at the first NUL char.
			int end = string.indexOf(0);
			
			if (end != -1) return string.substring(0, end);
			else return string;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			
			return "";
		}
	}

	boolean readHeader(InputStream stream) throws IOException {
		byte[] rawData = new byte[100];

		if (stream.read(rawData) != 100) {
			return false;
		}

		// A zero first byte marks an empty block, which is taken as the end of the archive.
		if (rawData[0] == 0) {
			return false;
		} else {
			Name = decodeName(rawData);
		}

		// Skips the mode, uid and gid fields, 8 bytes each.
		if (stream.skip(24) != 24) {
			return false;
		}

		rawData = new byte[12];
		if (stream.read(rawData) != 12) {
			return false;
		}

		size = 0;
		// Reads octal digits up to the first other byte, so "00000001750" gives 1000.
		for (int i = 0; i < 12; i++) {
			if (rawData[i] < '0' || rawData[i] > '7') {
				break;
			}
			size <<= 3;
			size = size + (rawData[i] - '0');
		}
		
		// Skips mtime (12 bytes) and checksum (8 bytes).
		if (stream.skip(12 + 8) != 20) {
			return false;
		}

		byte ch = (byte) stream.read();

		if (ch == -1) {
			return false;
		} else {
			// A type flag of NUL or '0' means a regular file; other types still return true but
			// are not listed by TarFile.
			regular = ch == 0 || ch == '0';
		}

		// These 355 bytes finish the block: 100 + 24 + 12 + 20 + 1 + 355 = 512.
		stream.skip(355);
		
		// GNU long-name records: the real name is in the data that follows, and the last of its
		// size bytes is dropped. The data is padded to 512 bytes (not at all when it fills its
		// last block); the entry's own header comes next and keeps that name.
		if (ch == 'L' || ch == 'K') {
			if ("././@LongLink".equals(Name)) {
				if (size > 0 && size < 10240) {
					rawData = new byte[size - 1];

					stream.read(rawData);

					final String longName = decodeName(rawData);

					// Example: size 101 reads 100 bytes, the remainder is 411, and skipping 412
					// brings the total to 512. Size 512 gives a remainder of 0 and skips only the
					// dropped byte.
					int remainder = (512 - (size & 0x1FF)) & 0x1FF;

					stream.skip(remainder + 1);

					// The recursive read also sets size and regular from the entry's own header,
					// and TarFile uses that size to skip the entry's data.
					final boolean read = readHeader(stream);
					Name = longName;
					return read;
				}
			}
		}
		
		return true;
	}

	void clearName() {
		Name = null;
	}

	public static boolean isUtf8(byte[] data, int len) {
		int encodeLength = 0;

		int dataLength = data.length;

		for (int i = 0; i < dataLength && len > 0; len--) {
			// 判断是否为合法的字符

			if (data[i] >= 0) {
				i++;
				continue;
			}

			// In signed terms, -64 to -3 are the lead bytes 0xC0 to 0xFD. Bytes 0x80 to 0xBF
			// cannot start a character, and 0xFE and 0xFF are never valid.
			if (data[i] < -64 || data[i] > -3)
				return false;

			// 确定当前字符所占字节数

			if (data[i] > -4)
				encodeLength = 5;
			else if (data[i] > -8)
				encodeLength = 4;
			else if (data[i] > -16)
				encodeLength = 3;
			else if (data[i] > -32)
				encodeLength = 2;
			else
				encodeLength = 1;

			i++;

			if (i + encodeLength > dataLength)
				return false;

			// 判断接下来的字节是否都是按照utf-8的规则编码
			for (int j = 0; j < encodeLength; j++) {
				// Continuation bytes must be 0x80 to 0xBF, which is below -64 signed. For example,
				// 0xC3 0xA9 passes because 0xC3 needs one more byte and 0xA9 is -87.
				if (data[i] >= -64)
					return false;

				i++;
			}
		}

		return true;
	}
}
