/*
 * Tests PageCache on a sample EPUB with a 320×470 bitmap as the page. It lays pages out forward
 * and backward and checks that they cover the text and agree with each other. It builds all pages
 * from a middle cursor through a main-looper Handler, cancels a build and paints pages. Each test
 * gets a fresh cache, and the book is loaded before it runs.
 */
package org.geometerplus.fbreader.pagecache;

import static org.geometerplus.TestFiles.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.text.view.ZLTextPage;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.ui.android.view.AndroidPaintContext;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageCacheTest {
	private final FBReader reader = new FBReader();
	private final PageCache cache = new PageCache(reader);
	/**
	 * The bitmap's size is the page size for every layout and paint in these tests.
	 */
	private final Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

	@Before
	public void openBook() throws Exception {
		final Book book = new Book(file("book.epub"));
		cache.setModel(BookModel.createModel(book, false).getTextModel());
		cache.setBook(book);
	}

	/**
	 * Uses the convention PaintState 2 to lay out forward from StartCursor and 3 to lay out
	 * backward from EndCursor.
	 */
	private ZLTextPage layout(ZLTextWordCursor cursor, boolean forward) {
		final ZLTextPage page = new ZLTextPage(bitmap);
		(forward ? page.StartCursor : page.EndCursor).setCursor(cursor);
		page.PaintState = forward ? 2 : 3;
		cache.layoutPage(bitmap, page);
		return page;
	}

	/**
	 * Each page starts at the previous page's EndCursor, until a page ends at the end of the text.
	 */
	private ArrayList layoutAll() {
		final ArrayList pages = new ArrayList();
		final ZLTextWordCursor cursor = new ZLTextWordCursor();
		cursor.setCursor(ZLTextParagraphCursor.cursor(cache.textModel, 0));
		do {
			final ZLTextPage page = layout(cursor, true);
			pages.add(page);
			cursor.setCursor(page.EndCursor);
		} while (!cursor.isEndOfText());
		return pages;
	}

	@Test
	public void laysOutPagesBothWays() {
		final ArrayList pages = layoutAll();
		assertTrue(pages.size() > 4);
		int elements = 0;
		for (Object o : pages) {
			final ZLTextPage page = (ZLTextPage)o;
			for (org.geometerplus.zlibrary.text.view.LineInfo line : page.LineInfos) {
				// Every element that a line shows is counted, so the total covers all the pages.
				elements += line.endElementIndex - line.startElementIndex;
			}
			if (!page.EndCursor.isEndOfText()) {
				// Laying out backward from a page's end must give back the same start as the
				// forward layout.
				assertEquals(page.StartCursor, layout(page.EndCursor, false).StartCursor);
			}
		}
		final int total = cache.textModel.getParagraphsNumber() - 1;
		// The last paragraph's offset plus its size is the text's element count, so each element
		// must appear on exactly one page.
		assertEquals(cache.getParagraphOffset(total) + cache.textModel.getParagraph(total).size(), elements);

		final ZLTextWordCursor start = ((ZLTextPage)pages.get(2)).StartCursor;
		final int position = cache.getCursorPosition(start);
		final ZLTextWordCursor back = new ZLTextWordCursor();
		back.setCursor(ZLTextParagraphCursor.cursor(cache.textModel, 0));
		int paragraph = 0;
		while (back.nextParagraph() && cache.getCursorPosition(back) <= position) paragraph++;
		back.moveToParagraph(paragraph);
		// The word index inside the paragraph is the position minus the paragraph's offset.
		back.moveTo(position - cache.getParagraphOffset(paragraph), 0);
		assertEquals(start, back);
	}

	@Test
	public void buildsPagesOutwardFromACursor() {
		final ArrayList expected = layoutAll();
		final ArrayList messages = new ArrayList();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// A message with what 1 is stored as minus arg2, so the final entry should be
				// minus the page count; others keep their what.
				messages.add(message.what == 1 ? -message.arg2 : message.what);
			}
		};
		// Building from the fourth page's start must still yield every page of the chapter in
		// order.
		cache.buildPages(((ZLTextPage)expected.get(3)).StartCursor, bitmap, handler);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected.size(), cache.pages.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(((ZLTextPage)expected.get(i)).StartCursor, ((ZLTextPage)cache.pages.get(i)).StartCursor);
		}
		assertEquals(3, messages.get(0));
		assertEquals(-expected.size(), messages.get(messages.size() - 1));
		// A build reported through this handler leaves complete false, while the build without a
		// handler below sets it.
		assertFalse(cache.complete);

		cache.buildPages(null, bitmap, null);
		assertTrue(cache.complete);
		final ZLTextPage first = (ZLTextPage)cache.pages.get(0);
		// getPageOffset counts pages from a given page, and stepping before the first page gives
		// null.
		assertSame(cache.pages.get(2), cache.getPageOffset(first, 2));
		assertNull(cache.getPageOffset(first, -1));
		assertEquals(1, cache.indexOfPage((ZLTextPage)cache.pages.get(1)));

		// This handler swallows the first message it is sent and sets cancelled, so the build
		// stops early and stays incomplete.
		cache.buildPages(null, bitmap, new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long time) {
				cache.cancelled = true;
				return true;
			}
		});
		assertTrue(cache.pages.size() < expected.size());
		assertFalse(cache.complete);
	}

	@Test
	public void paintsTextPicturesAndWallpaper() throws Exception {
		final ArrayList pages = layoutAll();
		cache.paintPage(bitmap, (ZLTextPage)pages.get(0));
		// The PNGs written into target are for looking at by eye, so that folder must exist.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/page.png"));
		// Near the bottom-left corner, with no wallpaper, the page shows its plain background
		// colour.
		assertEquals(Color.rgb(250, 246, 236), bitmap.getPixel(5, 465));
		int dark = 0;
		// The top band of the first page must hold enough dark pixels to prove text was drawn.
		for (int x = 16; x < 200; x++) {
			for (int y = 0; y < 30; y++) {
				if (Color.red(bitmap.getPixel(x, y)) < 100) dark++;
			}
		}
		assertTrue(dark > 50);

		final ZLTextPage last = (ZLTextPage)pages.get(pages.size() - 1);
		cache.paintPage(bitmap, last);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/picture.png"));
		boolean blue = false;
		// The last page holds the picture, and its blue is looked for down the middle column.
		for (int y = 0; y < 470 && !blue; y++) blue = bitmap.getPixel(160, y) == Color.rgb(0x20, 0x40, 0xc0);
		assertTrue(blue);

		reader.wallPaper = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		reader.wallPaper.eraseColor(Color.rgb(200, 230, 200));
		cache.paintPage(bitmap, last);
		// Once a wallpaper is set, the same corner pixel shows the wallpaper's colour.
		assertEquals(Color.rgb(200, 230, 200), bitmap.getPixel(5, 465));

		final AndroidPaintContext context = new AndroidPaintContext(bitmap);
		context.setFillColor(new ZLColor(0x20, 0x40, 0xc0), 100);
		// The assertion expects the pixel to carry the fill colour exactly, with 100 passed to
		// setFillColor.
		context.fillRectangle(0, 0, 9, 9);
		assertEquals(Color.rgb(0x20, 0x40, 0xc0), bitmap.getPixel(5, 5));
	}
}
