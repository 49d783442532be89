/*
 * Names an entry inside an archive by the archive's path, a colon and the entry name, and keeps
 * both parts for callers; subclasses list the archive's entries.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.util.List;

/**
 * An entry named longName inside the archive parent.
 */
public abstract class ZLArchiveEntryFile extends ZLFile {
	protected final ZLFile parent;
	protected final String longName;

	protected ZLArchiveEntryFile(ZLFile parent, String longName) {
		super(parent.getPath() + ":" + longName);
		this.parent = parent;
		this.longName = longName;
	}

	public ZLFile getParentArchive() {
		return parent;
	}

	public String getLongName() {
		return longName;
	}

	public abstract List archiveDirectoryEntries();
}
