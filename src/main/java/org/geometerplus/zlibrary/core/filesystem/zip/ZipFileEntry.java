/*
 * Represents one entry of a ZIP archive file, delegating existence, size, time, directory and
 * encryption queries to a ZipArchiveReader that a static cache shares per archive file. Listing
 * methods wrap entry names as new entry objects. saveToPath extracts the entry into a cache
 * directory: it reuses an earlier complete extraction of the right length, and deletes partial
 * output on failure or cancellation. setCached(false) both cancels a running extraction and
 * updates the inherited flag.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.geometerplus.zlibrary.core.filesystem.ZLArchiveEntryFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public final class ZipFileEntry extends ZLArchiveEntryFile {
	/**
	 * Maps each archive ZLFile to its reader; every access synchronizes on this map.
	 */
	private static HashMap cache = new HashMap();

	/**
	 * A directory that fails to load gives the empty list, since getEntries only prints the error.
	 */
	public static List listEntries(ZLFile file) {
		final Collection entries = getArchive(file).getEntries();
		if (!entries.isEmpty()) {
			final ArrayList names = new ArrayList(entries.size());
			for (ZipEntry ze : (Collection<ZipEntry>)entries) {
				names.add(new ZipFileEntry(file, ze.getFileName()));
			}
			return names;
		}
		return Collections.emptyList();
	}

	public static void registerEntries(ZLFile file) {
		final Collection entries = getArchive(file).getEntries();
		if (!entries.isEmpty()) {
			for (ZipEntry ze : (Collection<ZipEntry>)entries) {
				file.putFile(ze.getFileName());
			}
			// isMaped is set only when entries exist, so for an empty or unreadable archive,
			// listing calls mapContentFiles again.
			file.isMaped = true;
		}
	}

	public static List listRootEntries(ZLFile file) {
		if (!file.isMaped) file.mapContentFiles();
		final List names = file.getRootDirItems(true);
		final ArrayList entries = new ArrayList();
		for (String lName : (List<String>)names) {
			entries.add(new ZipFileEntry(file, lName));
		}
		return entries;
	}

	public List archiveDirectoryEntries() {//directory
		ZLFile file = getParentArchive();
		if (!file.isMaped) file.mapContentFiles();
		final List names = file.getDirItems(getLongName(), true);
		final ArrayList entries = new ArrayList();
		for (String lName : (List<String>)names) {
			entries.add(new ZipFileEntry(file, lName));
		}
		return entries;
	}

	/**
	 * The cache is consulted only for a file already marked cached. A new reader is stored only if
	 * the flag still holds after setCached(true); otherwise each call builds an unshared reader.
	 */
	private static ZipArchiveReader getArchive(ZLFile file) {
		synchronized (cache) {
			ZipArchiveReader reader = null;
			if (file.isCached()) reader = (ZipArchiveReader)cache.get(file);
			if (reader == null) {
				file.setCached(true);
				reader = new ZipArchiveReader(new ZLFileSource(file));
				if (file.isCached()) cache.put(file, reader);
			}
			return reader;
		}
	}

	/**
	 * Closes the reader's tracked streams and clears its entry map before dropping it.
	 */
	public static void evictArchive(ZLFile file) {
		synchronized (cache) {
			ZipArchiveReader reader = (ZipArchiveReader)cache.get(file);
			if (reader != null) reader.close();
			cache.remove(file);
		}
	}

	public ZipFileEntry(ZLFile parent, String longName) {
		super(parent, longName);
	}

	public boolean exists() {
		boolean ret = false;
		if (parent.exists() && (getArchive(parent).contains(longName))) ret = true;
		return ret;
	}

	public long size() {
		long size = 0;
		try {
			size = getArchive(parent).getSize(longName);
		} catch (IOException e) {
			//ignore
		}
		return size;
	}

	public long getTimer() {
		long ret = 0;
		try {
			ret = getArchive(parent).getTime(longName);
		} catch (IOException e) {
			//ignore
		}
		return ret;
	}

	public boolean isDirectory() {
		return getArchive(parent).isDirectory(longName);
	}

	public InputStream getInputStream() throws IOException {
		return getArchive(parent).openInputStream(longName);
	}
	
	/**
	 * Reports on the whole archive: true if any entry is encrypted, not only this one.
	 */
	public boolean isEncrypted() {
		boolean ret = false;
		Collection entries = getArchive(parent).getEntries();
		if (!entries.isEmpty()) {
            for (ZipEntry ze : (Collection<ZipEntry>)entries) {
            	if (ze.isEncrypted()) return true;
            }
		}
		return ret;
	}

	public void setPassword(String pw) {
		getArchive(parent).setPassword(pw);
	}
	
	public String saveToPath(String cachePath) throws IOException {
		cancelled = false;
		final String oldExt = getExtension();
		setExtension(oldExt);
		// newExt stays empty unless setExtension changed what getExtension returns; in that case
		// the new extension is appended to the entry name.
		final String newExt = getExtension().equalsIgnoreCase(oldExt) ? "" : ("." + getExtension());
		String strNew = cachePath  + File.separator + longName + newExt;
		ZipEntry ze = getArchive(parent).findEntry(longName);
		File file = new File(strNew);
		// Comparing canonical paths stops a name such as "../x" from placing the file outside
		// cachePath.
		if (!isInside(new File(cachePath + File.separator), file)) {
			throw new ZipException("Entry " + longName + " is outside of " + cachePath);
		}
		// dirty is set only after a complete copy, so a finished extraction of the expected length
		// is reused without reading the archive.
		if (file.exists() && ze.dirty && file.length() == ze.getUncompressedSize()) {
			return file.getAbsolutePath();
		}
		final InputStream inputStream = getInputStream();
		if (inputStream.available() <= 0) {
			inputStream.close();
			return "";
		}
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		final OutputStream outputStream;
		try {
			file.createNewFile();
			strNew = file.getAbsolutePath();
			outputStream = new FileOutputStream(file);
		} catch (IOException e) {
			inputStream.close();
			throw e;
		}
		// Copies in 1 MiB chunks; a read of zero or -1 ends the copy.
		final byte[] buffer = new byte[1024 * 1024];
		try {
			while (true) {
				int len = inputStream.read(buffer);
				if (len <= 0) break;
				outputStream.write(buffer, 0, len);
				// setCached(false) sets cancelled; the partial file is then deleted below and ""
				// returned.
				if (cancelled) break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			inputStream.close();
			outputStream.close();
			file.delete();
			throw e;
		}
		inputStream.close();
		outputStream.close();
		if (cancelled) file.delete();
		else ze.dirty = true;
		return cancelled ? "" : strNew;
	}
	
	/**
	 * The appended separator keeps base /c from matching /cache/x, so only paths under /c/ pass.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	public int getError(int type) {
		return getArchive(parent).getError(type);
	}

	/**
	 * volatile so that a cancel made on another thread is seen by the copy loop in saveToPath.
	 */
	private volatile boolean cancelled = false;
	public void setCached(boolean cached) {
		if (!cached) cancelled = true;
		super.setCached(cached);
	}
}
