/*
 * Reads a ZIP archive from an InputSource, loading its central directory once into entryMap and
 * answering lookup, size, time and directory queries from that map. Opening an entry reads its
 * local header with a fresh ZipInputBuffer at the offset the directory recorded, fills blank
 * fields from the directory entry, and wraps the header in a ZipEntryInputStream. Buffers from
 * openTrackedStream stay listed in openStreams until releaseStream or close, while openStream
 * buffers are closed by their caller through closeStream. Failures set numeric error codes that
 * getError reads back.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.geometerplus.zlibrary.core.filesystem.InputSource;

public final class ZipArchiveReader {

	private final InputSource source;
	/**
	 * Replaced by the map the directory reader returns, and extended by addDirectoryEntry with
	 * directory entries it builds itself.
	 */
	private LinkedHashMap entryMap = new EntryMap(this);
	private boolean loaded = false;
	boolean loading = false;

	private final Queue openStreams = new LinkedList();

	public ZipArchiveReader(InputSource source) {
		this.source = source;
		loaded = false;
	}

	/**
	 * A load failure is only printed, so after a failed first load the caller gets an empty
	 * collection, since the map was cleared before reading.
	 */
	public Collection getEntries() {
		try {
			loadDirectory();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entryMap.values();
	}

	private void loadDirectory() throws IOException {
		if (!loaded) {
			// Set once the archive is open and before reading, so a nested call does not reload;
			// reset on failure so a later call retries.
			final ZipInputBuffer inputBuffer = openStream();
			inputBuffer.seekTo(0);
			loaded = true;
			entryMap.clear();
			loading = true;
			ZipDirectoryReader directoryReader = new ZipDirectoryReader();
			try {
				entryMap = directoryReader.readEntries(inputBuffer);
			} catch (Exception e) {
				// Any failure while reading the directory is reported as a possible wrong
				// password: loaded is cleared so a later call retries, and errorCode becomes
				// passwordErrorCode while lastErrorCode is 1.
				loaded = false;
				lastErrorCode = 1;
				setErrorCode(passwordErrorCode);
				throw new ZipException("invalid zip file:- Wrong Password?");
			} finally {
				closeStream(inputBuffer);
			}
		}
	}

	synchronized void closeStream(ZipInputBuffer zipInputBuffer) {
		try {
			zipInputBuffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized ZipInputBuffer openStream() throws IOException {
		return new ZipInputBuffer(source);
	}

	synchronized ZipInputBuffer openTrackedStream() throws IOException {
		final ZipInputBuffer inputStream = new ZipInputBuffer(source);
		openStreams.add(inputStream);
		return inputStream;
	}

	/**
	 * Only stops tracking the buffer; it is not closed here.
	 */
	synchronized void releaseStream(ZipInputBuffer inputStream) {
		if (openStreams.contains(inputStream)) {
			openStreams.remove(inputStream);
		}
	}

	public synchronized void close() {
		while (true) {
			final ZipInputBuffer stream = (ZipInputBuffer) openStreams.poll();
			if (stream == null) {
				break;
			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		openStreams.clear();
		entryMap.clear();
	}

	/**
	 * Any crc or size that the local header leaves zero or negative is taken from the directory
	 * entry, so a local header written with zero sizes still yields usable values.
	 */
	private ZipEntryHeader readLocalHeader(ZipEntry entry) throws IOException {
		ZipInputBuffer inputBuffer = openStream();
		final ZipEntryHeader header = new ZipEntryHeader();
		try {
			inputBuffer.seekTo((int)entry.getLocalHeaderOffset());
			header.readHeader(inputBuffer);
		} finally {
			closeStream(inputBuffer);
		}
		if (header.crc32 <= 0) {
			header.crc32 = entry.getCrc();
		}
		if (header.compressedSize <= 0) {
			header.compressedSize = (int)entry.getCompressedSize();
		}
		if (header.uncompressedSize <= 0) {
			header.uncompressedSize = (int)entry.getUncompressedSize();
		}
		header.setPassword(entry.getPassword());
		return header;
	}

	private ZipEntryInputStream openEntryStream(ZipEntry entry) throws IOException {
		final ZipEntryHeader header = readLocalHeader(entry);
		// An unsupported compression method sets errorCode to unsupportedErrorCode before the
		// exception is thrown.
		if (!ZipDecompressor.isSupported(header)) {
			setErrorCode(unsupportedErrorCode);
			throw new ZipException("Unsupported method of compression");
		}
		return new ZipEntryInputStream(this, header);
	}

	/**
	 * Checks whether the ZIP file contains an entry with given name.
	 *
	 * @param name the name of the entry
	 * @return <code>true</code> if the ZIP file contains an entry with given
	 *         name
	 */
	public boolean contains(String name) {
		boolean ret = false;
		try {
			ZipEntry zipEntry = findEntry(name);
			if (zipEntry != null) ret = true;
		} catch (IOException e) {
			//ignore
		}
		return ret;
	}


	public int getSize(String name) throws IOException {
		ZipEntry zipEntry = findEntry(name);
		return zipEntry != null ? (int)zipEntry.getUncompressedSize() : 0;
	}
	
	public long getTime(String name) throws IOException {
		ZipEntry zipEntry = findEntry(name);
		return zipEntry != null ? zipEntry.getModifiedTime() : 0;
	}

	public boolean isDirectory(String name) {
		ZipEntry entry = null;
		boolean ret = false;
		try {
			entry = findEntry(name);
		} catch (IOException e) {
			//ignore
		}
		if (entry != null) ret = entry.isDirectory();
		else if (name.charAt(name.length() - 1) == '/') ret = addDirectoryEntry(name);
		return ret;
	}

	/**
	 * Builds a directory entry from the sizes of the first entry whose name starts with name. For
	 * "img/" with an entry "img/a.png", the new entry gets the sizes of a.png and is stored under
	 * "img/", so later findEntry calls find it directly. When nothing matches, it adds nothing and
	 * returns false.
	 */
	private boolean addDirectoryEntry(String name) {
		boolean getRealEntry = false;
		Collection entries = entryMap.values();
		final ZipEntry directoryEntry = new ZipEntry();
		directoryEntry.setFileName(name);
		for (Object zipEntry : entries) {
			ZipEntry entry = (ZipEntry) zipEntry;
			if (entry == null) continue;
			String lName = entry.getFileName();
			if (lName.startsWith(name)) {
				directoryEntry.setCompressedSize(entry.getCompressedSize());
				directoryEntry.setDirectory(true);
				directoryEntry.setUncompressedSize(entry.getUncompressedSize());
				getRealEntry = true;
				break;
			}
		}

		if (getRealEntry) {
			entryMap.put(name, directoryEntry);
		}
		return getRealEntry;
	}
	
	/**
	 * findEntry either returns an entry or throws ZipException, so openEntryStream never receives
	 * null here.
	 */
	public InputStream openInputStream(String name) throws IOException {
		return openEntryStream(findEntry(name));
	}

	/**
	 * Null or empty strings are ignored, so a password set earlier stays in effect.
	 */
	public void setPassword(String pw) {
		if (pw != null && pw.length() > 0)
			password = pw;
	}
	
	// WinZIP AE
	private String password = "";
	public int errorCode = 0;
	public int lastErrorCode = 1;
	public final int passwordErrorCode = 4; 
	public final int unsupportedErrorCode = 5; 

	/**
	 * Once errorCode equals passwordErrorCode, lastErrorCode is frozen: after setErrorCode(4), a
	 * call to setErrorCode(0) only sets errorCode to 0. Otherwise, code 1 sets lastErrorCode to 1
	 * and code 0 sets it to 2.
	 */
	public void setErrorCode(int errorCode) {
		if (this.errorCode != passwordErrorCode) {
			if (errorCode == 1)
				lastErrorCode = 1;
			else if (errorCode == 0)
				lastErrorCode = 2;
		}
		this.errorCode = errorCode;
	}

	/**
	 * Code 1 asks for lastErrorCode; every other code returns errorCode.
	 */
	public int getError(int code) {
		int result = errorCode; 
		if (code == 1) result = lastErrorCode;
		else if (code == 0) result = errorCode;
		return result;
	}

	private void applyPassword(ZipEntry zipEntry) {
		if (zipEntry != null && !password.equals(""))
			zipEntry.setPassword(password.toCharArray());
	}

	/**
	 * When the map is non-empty and loaded is set, a miss throws at once. Otherwise the directory
	 * is loaded and the lookup repeated.
	 */
	public ZipEntry findEntry(String name) throws IOException {
		if (!entryMap.isEmpty()) {
			ZipEntry zipEntry = (ZipEntry) entryMap.get(name);
			if (zipEntry != null) {
				applyPassword(zipEntry);
				return zipEntry;
			}
			else if (loaded) 
				throw new ZipException("Entry " + name + " is not found");
		} 
		
		final ZipInputBuffer inputBuffer = openStream();
		inputBuffer.seekTo(0);
		try {			
			loadDirectory();
			final ZipEntry zipEntry = (ZipEntry) entryMap.get(name);
			if (zipEntry != null) {
				applyPassword(zipEntry);
				return zipEntry;
			} else {
				throw new ZipException("Entry " + name + " is not found");
			}
		} finally {
			closeStream(inputBuffer);
		}
	}
}
