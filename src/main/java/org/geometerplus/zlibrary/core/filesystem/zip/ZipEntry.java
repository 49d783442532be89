/*
 * Metadata for one zip entry, filled through setters and mostly read back through getters without
 * conversion. The two getters that derive a value are getModifiedTime, which unpacks the DOS time
 * and date fields into epoch milliseconds, and getCrc, which gives the CRC as an unsigned 32-bit
 * value.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ZipEntry {
	private int versionMade;
	private int versionNeeded;
	private int flags;
	private int compressionMethod;
	private int modTime;
	private int modDate;
	private long crc;
	private long compressedSize;
	private long uncompressedSize;
	private int internalAttributes;
	private int diskStart;
	private int extraLength;
	private long localHeaderOffset;
	private String fileName;
	private String comment;
	private boolean directory;
	private boolean encrypted;
	private char[] password;
	private boolean utf8;
	private boolean dataDescriptor;

	public boolean dirty = false;

	private int encryptionMethod = -1;

	public ZipEntry() {
		// CRC and uncompressed size start at 0 until they are set.
		crc = 0;
		uncompressedSize = 0;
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

	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public long getModifiedTime() {
		long result;

		// DOS date/time fields
		if (modTime != -1) {
			// A modTime of -1 marks an unknown time and yields 0. The calendar starts at the
			// current local time, so milliseconds are zeroed here and every other field is
			// overwritten below in the default time zone.
			GregorianCalendar cal = new GregorianCalendar();

			cal.set(Calendar.MILLISECOND, 0);
			// Date bits: year since 1980 in bits 9-15, month 1-12 in bits 5-8 (minus 1 because
			// Calendar months start at 0), day in bits 0-4. Time bits: hours in 11-15, minutes in
			// 5-10, seconds/2 in 0-4, so a modTime of 29263 unpacks to 14:18:30.
			cal.set(
					(modDate >> 9 & 127) + 1980,
					(modDate >> 5 & 15) - 1,
					modDate & 31,
					modTime >> 11 & 31,
					modTime >> 5 & 63,
					(modTime & 31) << 1);

			result = cal.getTime().getTime();
		} else {
			result = 0;
		}
		return result;
	}

	public void setModTime(int modTime) {
		this.modTime = modTime;
	}

	public void setModDate(int modDate) {
		this.modDate = modDate;
	}

	public long getCrc() {
		// Masks the value to 32 unsigned bits, so a stored -1 reads as 4294967295.
		return this.crc & 0xffffffffL;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public long getCompressedSize() {
		return compressedSize;
	}

	public void setCompressedSize(long compressedSize) {
		this.compressedSize = compressedSize;
	}

	public long getUncompressedSize() {
		return uncompressedSize;
	}

	public void setUncompressedSize(long uncompressedSize) {
		this.uncompressedSize = uncompressedSize;
	}

	public void setInternalAttributes(int internalAttributes) {
		this.internalAttributes = internalAttributes;
	}

	public void setDiskStart(int diskStart) {
		this.diskStart = diskStart;
	}

	public void setExtraLength(int extraLength) {
		this.extraLength = extraLength;
	}

	public long getLocalHeaderOffset() {
		return localHeaderOffset;
	}

	public void setLocalHeaderOffset(long localHeaderOffset) {
		this.localHeaderOffset = localHeaderOffset;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		// The array is kept and returned as is, not copied, so a caller who clears it also clears
		// the entry's password.
		this.password = password;
	}

	public void setUtf8(boolean utf8) {
		this.utf8 = utf8;
	}

	public boolean hasDataDescriptor() {
		return dataDescriptor;
	}

	public void setDataDescriptor(boolean dataDescriptor) {
		this.dataDescriptor = dataDescriptor;
	}
}
