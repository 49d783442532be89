/*
 * Checks that one EPUB gives the same book data whether opened directly or as an entry inside a
 * tar or zip archive. It checks the title, the description, the words of each paragraph, the
 * labels that map files and anchors to paragraphs, and that a non-EPUB zip is refused.
 */
package org.geometerplus.fbreader.bookmodel;

import static org.geometerplus.TestFiles.file;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.image.ImageData;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

public class BookModelTest {
	@Test
	public void opensEpubBooksAlsoInsideArchives() throws Exception {
		// A path such as books.tar:book.epub names an entry inside an archive.
		for (String path : new String[] { "book.epub", "books.tar:book.epub", "library.zip:book.epub" }) {
			final Book book = new Book(file(path));
			assertEquals("The Quiet River", book.Title);
			// The expected description keeps its leading, doubled and trailing spaces as stored.
			assertEquals(" A short tale  of a river. ", book.Description);
			final BookModel model = BookModel.createModel(book, false);
			final ZLTextModel text = model.getTextModel();
			assertEquals(List.of("Chapter", "One"), text.getParagraph(0));
			assertEquals(List.of("Once", "upon", "a", "time"), text.getParagraph(1).subList(0, 4));
			// The label for a file is the index of its first paragraph, here 15.
			final int ch2 = model.getLabel("ch2.xhtml");
			assertEquals(15, ch2);
			assertEquals(List.of("Chapter", "Two"), text.getParagraph(ch2));
			assertEquals(List.of("The", "end", "came"), text.getParagraph(ch2 + 1));
			assertEquals(List.of("at", "last."), text.getParagraph(ch2 + 2));
			// A picture takes a paragraph of its own, with a single ImageData element.
			final ArrayList picture = text.getParagraph(ch2 + 3);
			assertEquals(1, picture.size());
			assertTrue(picture.get(0) instanceof ImageData);
			assertEquals(List.of("last", "words", "here"), text.getParagraph(ch2 + 4));
			// Chapter two's five paragraphs end the text, so the count is 15 + 5 = 20.
			assertEquals(ch2 + 5, text.getParagraphsNumber());
			assertEquals(ch2, model.getLabel("ch2.xhtml#s1"));
			// An anchor unknown in a known file falls back to the file's paragraph, while an
			// unknown file gives -1.
			assertEquals(ch2, model.getLabel("ch2.xhtml#unknown"));
			assertEquals(-1, model.getLabel("#unknown"));
		}
	}

	@Test
	public void refusesFilesThatAreNoEpub() throws Exception {
		// The zip has no META-INF/container.xml, so the book has no title and building its model
		// throws an IOException naming that file.
		final Book book = new Book(file("plain.zip"));
		assertNull(book.Title);
		try {
			BookModel.createModel(book, false);
			fail();
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage().contains("META-INF/container.xml"));
		}
	}
}
