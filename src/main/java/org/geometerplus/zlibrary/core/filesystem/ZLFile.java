package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.geometerplus.zlibrary.core.filesystem.tar.TarFile;
import org.geometerplus.zlibrary.core.filesystem.zip.ZipFileEntry;

/**
 * A file on disk, or an entry inside an archive reached by a path such as
 * "books.zip:dir/book.epub"; archives nest ("a.tar:b.epub:META-INF/container.xml").
 */
public class ZLFile {
	private final String path;
	private String extension;
	private boolean cached = false;
	/**
	 * Entry names of this file as an archive, filled by putFile; isMaped tells whether they are
	 * all in.
	 */
	public boolean isMaped = false;
	private final LinkedHashSet entryNames = new LinkedHashSet();

	protected ZLFile(String path) {
		this.path = path;
		// Only the last segment counts: "x.zip:b.EPUB" gives "epub", while "a.tar:dir.d/book" has
		// none.
		final String name = path.substring(path.lastIndexOf(':') + 1);
		final int dot = name.lastIndexOf('.');
		extension = (dot > name.lastIndexOf('/')) ? name.substring(dot + 1).toLowerCase() : "";
	}

	public static ZLFile createFileByPath(String path) {
		// Each ':' opens a level: "a.tar:b.epub:c.xml" is c.xml in b.epub in a.tar.
		final String[] parts = path.split(":");
		ZLFile file = new ZLFile(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			file = createArchiveEntry(file, parts[i]);
		}
		return file;
	}

	/**
	 * A ".tar" parent holds TarFile entries; any other archive is read as ZIP (zip, epub).
	 */
	public static ZLFile createArchiveEntry(ZLFile archive, String name) {
		// An entry inside a tar is read as ZIP unless its own name ends in ".tar".
		if ("tar".equals(archive.getExtension())) return new TarFile(archive, name);
		return new ZipFileEntry(archive, name);
	}

	public String getPath() {
		return path;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public boolean exists() {
		return new File(path).exists();
	}

	public long size() {
		return new File(path).length();
	}

	public boolean isDirectory() {
		return new File(path).isDirectory();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(path);
	}

	public void putFile(String name) {
		entryNames.add(name);
	}

	public void mapContentFiles() {
		ZipFileEntry.registerEntries(this);
	}

	public List getRootDirItems(boolean withFolders) {
		return getDirItems("", withFolders);
	}

	/**
	 * Full names of the entries directly inside folder dir ("" for the root, else ending in '/');
	 * a folder is named once, with its '/', also when only the files under it are entries.
	 */
	public List getDirItems(String dir, boolean withFolders) {
		// With entries "a.txt", "d/b.txt" and "d/e/c.txt", dir "d/" gives "d/b.txt" and "d/e/",
		// and the root gives "a.txt" and "d/"; order is first seen.
		final LinkedHashSet items = new LinkedHashSet();
		for (String name : (Iterable<String>)entryNames) {
			// Skips entries outside dir and dir's own entry.
			if (!name.startsWith(dir) || name.length() == dir.length()) continue;
			final int slash = name.indexOf('/', dir.length());
			if (slash < 0) items.add(name);
			else if (withFolders) items.add(name.substring(0, slash + 1));
		}
		return new ArrayList(items);
	}

	@Override
	public boolean equals(Object o) {
		// Goes by path only, so two files made from the same path are equal.
		return o instanceof ZLFile && path.equals(((ZLFile)o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
