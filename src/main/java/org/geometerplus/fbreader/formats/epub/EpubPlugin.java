/*
 * Links a book file to EPUB reading: readMetaInfo parses only the package to fill the book's title
 * and description, readModel parses the whole book into a model, and release evicts the file's
 * archive.
 */
package org.geometerplus.fbreader.formats.epub;

import java.io.IOException;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.zip.ZipFileEntry;

/**
 * The EPUB format: reads a book's description and text; release frees the book's archive.
 */
public final class EpubPlugin {
	private final ZLFile file;

	public EpubPlugin(ZLFile file) {
		this.file = file;
	}

	public void readMetaInfo(Book book) throws IOException {
		// With no model, the reader only parses the package, and its text handlers stay idle.
		final EpubReader reader = new EpubReader(null);
		reader.readPackage(file);
		book.Title = reader.title.toString().trim();
		book.Description = new AnnotationReader().readAnnotation(reader.packageFile);
	}

	public void readModel(BookModel model) throws IOException {
		new EpubReader(model).readBook(file);
	}

	public void release() {
		ZipFileEntry.evictArchive(file);
	}
}
