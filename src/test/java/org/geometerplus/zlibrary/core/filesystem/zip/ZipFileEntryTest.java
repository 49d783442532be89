/*
 * Checks ZipFileEntry against sample archives. It lists all and root entries, reads stored and
 * deflated data and skips within a stream. It opens entries under several encryptions with right
 * and wrong passwords, and saves entries only inside a target folder, refusing a name that climbs
 * out of it.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import static org.geometerplus.TestFiles.file;
import static org.geometerplus.TestFiles.read;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class ZipFileEntryTest {
	private static List names(List entries) {
		final ArrayList names = new ArrayList();
		for (Object e : entries) names.add(((ZipFileEntry)e).getLongName());
		return names;
	}

	/**
	 * 29 characters repeated 20 times give 580 characters.
	 */
	private static final String DEFLATED = "Hello from a deflated entry. ".repeat(20);

	@Test
	public void listsAndReadsEntries() throws IOException {
		final ZLFile zip = file("plain.zip");
		// listEntries includes directories and nested entries, while listRootEntries keeps only
		// the top level.
		assertEquals(List.of("dir/", "dir/deflated.txt", "stored.txt"), names(ZipFileEntry.listEntries(zip)));
		assertEquals(List.of("dir/", "stored.txt"), names(ZipFileEntry.listRootEntries(zip)));
		final ZipFileEntry dir = new ZipFileEntry(zip, "dir/");
		assertTrue(dir.isDirectory());
		assertEquals(List.of("dir/deflated.txt"), names(dir.archiveDirectoryEntries()));

		// A ZLFile path of the form archive:entry yields a ZipFileEntry, as the cast below relies
		// on.
		final ZLFile deflated = ZLFile.createFileByPath(zip.getPath() + ":dir/deflated.txt");
		assertTrue(deflated.exists());
		assertFalse(deflated.isDirectory());
		assertEquals(DEFLATED.length(), deflated.size());
		final Calendar time = Calendar.getInstance();
		time.setTimeInMillis(((ZipFileEntry)deflated).getTimer());
		assertTrue(time.get(Calendar.YEAR) >= 2024);
		assertEquals(DEFLATED, read(deflated));
		assertEquals("stored text here\n", read(new ZipFileEntry(zip, "stored.txt")));
		final InputStream stored = new ZipFileEntry(zip, "stored.txt").getInputStream();
		// The 17-character text minus the 7 skipped bytes leaves 10 available.
		assertEquals(7, stored.skip(7));
		assertEquals(10, stored.available());
		stored.close();
		assertFalse(new ZipFileEntry(zip, "missing.txt").exists());

		final ZLFile streamed = file("dd.zip");
		// The second archive must give the same contents for the same entries.
		assertEquals(DEFLATED, read(new ZipFileEntry(streamed, "dir/deflated.txt")));
		assertEquals("stored text here\n", read(new ZipFileEntry(streamed, "stored.txt")));
	}

	@Test
	public void readsPasswordProtectedEntries() throws IOException {
		// Each archive must reject the wrong password with error 4 from getError(0) and then read
		// with the right one.
		for (String name : new String[] { "zipcrypto.zip", "aes128.zip", "aes256.zip" }) {
			final ZipFileEntry entry = new ZipFileEntry(file(name), "secret.txt");
			assertTrue(entry.isEncrypted());
			entry.setPassword("wrong");
			try {
				read(entry);
				fail(name + " opened with a wrong password");
			} catch (IOException e) {
				assertEquals(4, entry.getError(0));
			}
			entry.setPassword("secret");
			assertEquals(name, "top secret words\n", read(entry));
		}
		// A stored AES entry of 220 bytes, with another extra field after the AES one.
		final ZipFileEntry stored = new ZipFileEntry(file("aesstored.zip"), "stored.txt");
		stored.setPassword("secret");
		assertEquals("Stored and encrypted. ".repeat(10), read(stored));

		// The password is taken in UTF-8, so the one whose chars have the same low bytes is wrong.
		final ZipFileEntry unicode = new ZipFileEntry(file("unicode.zip"), "secret.txt");
		unicode.setPassword("A5:@5B");
		try {
			read(unicode);
			fail("opened with the low bytes of the password");
		} catch (IOException e) {
		}
		// This six-character non-Latin password, encoded as UTF-8, is the right one.
		unicode.setPassword("\u0441\u0435\u043a\u0440\u0435\u0442");
		assertEquals("top secret words\n", read(unicode));
	}

	@Test
	public void savesEntriesInsideTheFolderOnly() throws IOException {
		final File dir = Files.createTempDirectory("unzip").toFile();
		final String saved = new ZipFileEntry(file("plain.zip"), "dir/deflated.txt").saveToPath(dir.getPath());
		// The saved path is absolute and keeps the entry's folder under the target directory.
		assertEquals(new File(dir, "dir/deflated.txt").getAbsolutePath(), saved);
		assertEquals(DEFLATED, Files.readString(new File(saved).toPath()));

		final ZLFile evil = file("evil.zip");
		try {
			// A name starting with ../ must throw ZipException and write nothing into the parent
			// folder.
			new ZipFileEntry(evil, "../evil.txt").saveToPath(dir.getPath());
			fail();
		} catch (ZipException e) {
			assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
		}
		// After that refusal, an ordinary entry of the same archive still saves.
		assertTrue(new File(new ZipFileEntry(evil, "good.txt").saveToPath(dir.getPath())).exists());
	}
}
