/*
 * Plain holder for the fields of one zip central-directory record, filled through setters as the
 * record is parsed. Only the version made by, the compression method and the external attributes
 * can be read back here; the other fields are stored without a getter.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

public class ZipCentralHeader {
	/**
	 * Fields keep their Java defaults (0 or null) until set, and no setter checks or converts its
	 * value.
	 */
	private long offset;
	private int versionMade;
	private int versionNeeded;
	private int flags;
	private int compressionMethod;
	private int internalAttributes;
	private long externalAttributes;
	private int diskStart;
	private String comment;

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public int getVersionMade() {
		return versionMade;
	}

	public void setVersionMade(int versionMade) {
		this.versionMade = versionMade;
	}

	public void setVersionNeeded(int versionNeeded) {
		this.versionNeeded = versionNeeded;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public void setInternalAttributes(int internalAttributes) {
		this.internalAttributes = internalAttributes;
	}

	public long getExternalAttributes() {
		return externalAttributes;
	}

	public void setExternalAttributes(long externalAttributes) {
		this.externalAttributes = externalAttributes;
	}

	public void setDiskStart(int diskStart) {
		this.diskStart = diskStart;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
