/*
 * Lists and represents the regular files inside a tar archive. readEntries walks the archive's
 * headers in order with one reused TarHeader, records each regular entry's name and size, and
 * skips over its data. An entry reads its bytes by reopening the parent archive and handing that
 * stream to TarEntryInputStream, and exists rescans the whole archive on each call.
 */
package org.geometerplus.zlibrary.core.filesystem.tar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.zlibrary.core.filesystem.ZLArchiveEntryFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public final class TarFile extends ZLArchiveEntryFile {
	private long entrySize = 0;

	public static List readEntries(ZLFile file) {
		InputStream stream = null;

		try {
			stream = file.getInputStream();

			if (stream != null) {
				List result = new LinkedList();
				TarHeader header = new TarHeader();

				while (header.readHeader(stream)) {
					if (header.regular) {
						TarFile entry = new TarFile(file, header.Name);
						
						entry.setSize(header.size);
						
						result.add(entry);
					}

					// entry data is padded to 512-byte blocks
					int offset = (header.size + 511) & ~511;

					// Example: size 1000 rounds to 1024 and size 0 to 0. A size near
					// Integer.MAX_VALUE overflows to a negative value and ends the scan, as does a
					// short skip on a truncated archive; either way the entries found so far are
					// kept.
					if (offset < 0 || stream.skip(offset) != offset) {
						break;
					}
					header.clearName();
				}
				return result;
			}
		} catch (IOException e) {
			// An I/O error discards any entries already found.
			return Collections.emptyList();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the parent gives no stream.
		return Collections.emptyList();
	}

	public static List listEntries(ZLFile file) {
		return Collections.emptyList();
	}

	public static void prefetch(ZLFile file) {
	}

	@Override
	public List archiveDirectoryEntries() {
		return Collections.emptyList();
	}

	public TarFile(ZLFile parent, String name) {
		super(parent, name);
	}

	@Override
	public boolean exists() {
		if (!parent.exists())
			return false;
		// Costs a full header scan of the parent on each call.
		return readEntries(parent).contains(this);
	}

	public void setSize(long size) {
		// Stays 0 unless it is set from the header by readEntries or by a caller.
		this.entrySize = size;
	}

	@Override
	public long size() {
		return entrySize;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		InputStream base = parent.getInputStream();

		return new TarEntryInputStream(base, longName);
	}

	@Override
	public boolean isDirectory() {
		return false;
	}
}
