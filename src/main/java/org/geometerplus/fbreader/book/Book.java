package org.geometerplus.fbreader.book;

import java.io.IOException;

import org.geometerplus.fbreader.formats.epub.EpubPlugin;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * An EPUB book: its file, and the title and description its package file gives (null when the
 * file is no readable EPUB; createModel then fails).
 */
public final class Book {
	public final ZLFile File;
	public String Title;
	public String Description;
	private final EpubPlugin plugin;

	public Book(ZLFile file) {
		File = file;
		plugin = new EpubPlugin(file);
		// An unreadable file still makes a Book, with Title and Description left null; the failure
		// comes back from createModel.
		try {
			plugin.readMetaInfo(this);
		} catch (IOException e) {
		}
	}

	public EpubPlugin getPlugin() {
		return plugin;
	}
}
