package org.geometerplus.fbreader.formats.epub;

import static org.geometerplus.TestFiles.file;
import static org.junit.Assert.*;

import org.junit.Test;

import org.geometerplus.zlibrary.core.xml.ZLXMLProcessor;

public class EpubFilesTest {
	@Test
	public void findsPackageFileAndDescription() throws Exception {
		final RootFileReader root = new RootFileReader();
		ZLXMLProcessor.read(root, file("book.epub:META-INF/container.xml"), 512);
		assertEquals("OEBPS/content.opf", root.getRootFilePath());
		assertEquals(" A short tale  of a river. ",
			new AnnotationReader().readAnnotation(file("book.epub:OEBPS/content.opf")));
	}
}
