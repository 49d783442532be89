/*
 * Holds fields of one zip local file header, where -1 and null mean not yet set. Only the DOS time
 * and date can be read back, and ZipEntry.getModifiedTime treats a modTime of -1 as unknown.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

public class ZipLocalHeader {
	private long offset = -1;
	private int dataSize = -1;
	private int compressionMethod = -1;
	private String fileName = null;
	private int modTime = -1;
	private int modDate = -1;

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getModTime() {
		return modTime;
	}

	public void setModTime(int modTime) {
		this.modTime = modTime;
	}

	public int getModDate() {
		return modDate;
	}

	public void setModDate(int modDate) {
		this.modDate = modDate;
	}
}
