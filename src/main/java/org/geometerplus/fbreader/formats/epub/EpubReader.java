/*
 * Parses an EPUB in two passes that share one set of XML handlers. While textModel is null, they
 * collect the first title, the manifest by id and the spine. readBook then sets textModel and
 * feeds each spine file's XHTML through the same handlers, which turn body text into word
 * paragraphs and pictures into image entries. Labels record the paragraph where each file and each
 * element with an id begins.
 */
package org.geometerplus.fbreader.formats.epub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLProcessor;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.ui.android.image.AndroidImageData;

/**
 * Reads an EPUB: META-INF/container.xml names the package file, whose manifest and spine give the
 * XHTML files in reading order; each file's blocks become paragraphs of words and pictures.
 */
public final class EpubReader extends ZLXMLReaderAdapter {
	private final BookModel model;
	ZLFile packageFile;
	final StringBuilder title = new StringBuilder();
	private final HashMap manifest = new HashMap();
	private final ArrayList spine = new ArrayList();
	/**
	 * True only inside the first title element, so later title elements add nothing to the title.
	 */
	private boolean inTitle = false;

	private String packagePath;
	private ZLTextModel textModel;
	private ZLFile book;
	private String xhtmlPath;
	private String href;
	private boolean inBody;
	private ArrayList paragraph = new ArrayList();
	private final StringBuilder text = new StringBuilder();

	EpubReader(BookModel model) {
		this.model = model;
	}

	void readPackage(ZLFile book) throws IOException {
		final RootFileReader root = new RootFileReader();
		ZLXMLProcessor.read(root, ZLFile.createArchiveEntry(book, "META-INF/container.xml"), 512);
		if (root.getRootFilePath() == null) throw new IOException("No package file in " + book.getPath());
		packagePath = root.getRootFilePath();
		packageFile = ZLFile.createArchiveEntry(book, packagePath);
		ZLXMLProcessor.read(this, packageFile, 4096);
	}

	void readBook(ZLFile book) throws IOException {
		readPackage(book);
		// Set only after readPackage, so the package's own elements go through the collecting
		// branch and not into the book text.
		textModel = model.getTextModel();
		this.book = book;
		for (Object id : spine) {
			final ManifestItem item = (ManifestItem)manifest.get(id);
			// Spine ids missing from the manifest are skipped.
			if (item == null) continue;
			href = item.href;
			xhtmlPath = resolve(packagePath, href);
			// A link to the file itself, with no fragment, lands on its first paragraph.
			model.addLabel(href, textModel.getParagraphsNumber());
			inBody = false;
			ZLXMLProcessor.read(this, ZLFile.createArchiveEntry(book, xhtmlPath), 4096);
			// Closes the last paragraph so that no paragraph spans two files.
			endParagraph();
		}
		if (textModel.getParagraphsNumber() == 0) throw new IOException("No text in " + book.getPath());
		model.setLabelResolver(new FragmentLabelResolver(this));
	}

	/**
	 * The archive path of href, written relative to the file at path.
	 */
	private static String resolve(String path, String href) {
		final ArrayList parts = new ArrayList();
		// For path "OEBPS/text/ch1.xhtml" and href "../img/a.png", the joined string splits into
		// OEBPS, text, .., img, a.png; the ".." removes "text", which gives "OEBPS/img/a.png". A
		// ".." at the root is dropped.
		for (String part : (path.substring(0, path.lastIndexOf('/') + 1) + href).split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) parts.remove(parts.size() - 1);
			} else if (!part.equals(".") && !part.isEmpty()) {
				parts.add(part);
			}
		}
		return String.join("/", parts);
	}

	private void addWords() {
		// trim keeps leading spaces from giving an empty first word; an all-blank buffer splits
		// into one empty string, which is skipped.
		for (String word : text.toString().trim().split("\\s+")) {
			if (!word.isEmpty()) paragraph.add(word);
		}
		text.setLength(0);
	}

	private void endParagraph() {
		addWords();
		// Empty paragraphs are never added, so repeated block tags make no blank paragraphs.
		if (!paragraph.isEmpty()) {
			textModel.addParagraph(paragraph);
			paragraph = new ArrayList();
		}
	}

	/**
	 * Paragraphs break at both the start and the end of p, div, li, br and h1 to h6.
	 */
	private static boolean isBlock(String tag) {
		return tag.equals("p") || tag.equals("div") || tag.equals("li") || tag.equals("br")
			|| (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6');
	}

	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		// Drops any namespace prefix, so "dc:title" becomes "title"; with no colon, indexOf gives
		// -1 and the whole name is kept.
		tag = tag.substring(tag.indexOf(':') + 1).toLowerCase();
		if (textModel == null) {
			if (tag.equals("title")) {
				inTitle = title.length() == 0;
			} else if (tag.equals("item")) {
				final ManifestItem item = new ManifestItem(0, 0);
				item.href = attributes.getValue("href");
				item.mediaType = attributes.getValue("media-type");
				manifest.put(attributes.getValue("id"), item);
			} else if (tag.equals("itemref")) {
				spine.add(attributes.getValue("idref"));
			}
			return false;
		}
		if (tag.equals("body")) inBody = true;
		if (!inBody) return false;
		if (isBlock(tag)) endParagraph();
		final String id = attributes.getValue("id");
		// The label is the paragraph about to start; for example, href "ch1.xhtml" and id "sec2"
		// give "ch1.xhtml#sec2".
		if (id != null) model.addLabel(href + "#" + id, textModel.getParagraphsNumber());
		if (tag.equals("img") || tag.equals("image")) {
			String src = attributes.getValue("src");
			// SVG image elements give their source through xlink:href.
			if (src == null) src = attributes.getValue("xlink:href");
			if (src != null) {
				// Flushes the words seen so far so that they stay before the picture in the
				// paragraph.
				addWords();
				paragraph.add(new AndroidImageData(ZLFile.createArchiveEntry(book, resolve(xhtmlPath, src))));
			}
		}
		return false;
	}

	@Override
	public boolean endElementHandler(String tag) {
		tag = tag.substring(tag.indexOf(':') + 1).toLowerCase();
		if (textModel == null) {
			if (tag.equals("title")) inTitle = false;
		} else if (inBody && isBlock(tag)) {
			endParagraph();
		}
		return false;
	}

	@Override
	public void characterDataHandler(char[] ch, int start, int length) {
		if (textModel == null) {
			if (inTitle) title.append(ch, start, length);
		} else if (inBody) {
			text.append(ch, start, length);
		}
	}
}
