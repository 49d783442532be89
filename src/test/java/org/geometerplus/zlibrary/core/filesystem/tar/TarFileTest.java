/*
 * Checks that TarFile lists entries of a tar archive in order and reads their sizes and contents.
 * These include a name longer than 100 characters, one of 511 characters, and an entry read
 * through a tar and an EPUB nested inside it.
 */
package org.geometerplus.zlibrary.core.filesystem.tar;

import static org.geometerplus.TestFiles.file;
import static org.geometerplus.TestFiles.read;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class TarFileTest {
	@Test
	public void listsAndReadsEntriesAndNestedArchives() throws Exception {
		final ZLFile tar = file("books.tar");
		final List entries = TarFile.readEntries(tar);
		// There are three entries, in archive order.
		assertEquals(3, entries.size());
		final TarFile book = (TarFile)entries.get(0);
		assertEquals("book.epub", book.getLongName());
		assertTrue(book.exists());
		final TarFile longNamed = (TarFile)entries.get(1);
		// The name is 126 characters, beyond the 100-byte name field of a tar header.
		assertEquals("a_very_long_file_name_" + "x".repeat(100) + ".txt", longNamed.getLongName());
		assertEquals(18, longNamed.size());
		assertEquals("long name content\n", read(longNamed));
		final TarFile blockLong = (TarFile)entries.get(2);
		// 507 plus 4 gives 511 characters, one short of a 512-byte tar block.
		assertEquals("b".repeat(507) + ".txt", blockLong.getLongName());
		assertEquals("boundary name content\n", read(blockLong));

		// Two archive levels are opened in turn, the tar and then the EPUB inside it.
		final String container = read(file("books.tar:book.epub:META-INF/container.xml"));
		assertTrue(container.contains("full-path=\"OEBPS/content.opf\""));
		// An entry name absent from the archive does not exist.
		assertFalse(new TarFile(tar, "missing").exists());
	}
}
