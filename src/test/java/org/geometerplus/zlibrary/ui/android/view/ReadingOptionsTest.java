/*
 * Robolectric tests of the reading options, driven through the menu on the paged view: font size,
 * scroll mode with its header and footer, the turning animation, a novel read chapter by chapter,
 * and a book in a password-protected zip. Helpers give a page's saved position, compare colours
 * with a small tolerance, and start a drag so the animation can be caught before it ends. Two
 * tests replace the default driver with one built from another intent.
 */
package org.geometerplus.zlibrary.ui.android.view;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import org.geometerplus.android.fbreader.R;
import org.geometerplus.fbreader.pagecache.PageCache;
import org.geometerplus.zlibrary.text.view.LineInfo;
import org.geometerplus.zlibrary.text.view.ZLTextPage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingOptionsTest {
	private static final String DIR = "src/test/resources/archives/";

	/**
	 * Not final, since some tests replace it with a driver opened on another intent.
	 */
	private ReaderDriver driver = new ReaderDriver(ReaderDriver.intent(ReaderDriver.BOOK));

	private int pageStart(int index) {
		final PageCache chapter = driver.view.currentChapter;
		return chapter.getCursorPosition(((ZLTextPage)chapter.pages.get(index)).StartCursor);
	}

	private static boolean near(int color, int expected) {
		// Each channel must be within 7 either way: (115, 96, 90) is near (110, 100, 90), but
		// (118, 100, 90) is not.
		return Math.abs(Color.red(color) - Color.red(expected)) < 8 && Math.abs(Color.green(color) - Color.green(expected)) < 8
			&& Math.abs(Color.blue(color) - Color.blue(expected)) < 8;
	}

	/**
	 * Starts a drag, and tells the animation it started, before the finger is lifted.
	 */
	private PageAnimation drag() {
		final long down = SystemClock.uptimeMillis();
		driver.touch(MotionEvent.ACTION_DOWN, down, 0, 280, 200);
		driver.touch(MotionEvent.ACTION_MOVE, down, 100, 200, 200);
		// Read after the move but before the up and settle, since the animation is cleared once a
		// turn ends.
		final PageAnimation animation = driver.view.animation;
		driver.touch(MotionEvent.ACTION_UP, down, 200, 200, 200);
		driver.settle();
		return animation;
	}

	@Test
	public void changesTheFontSizeKeepingThePage() {
		// Two turns forward, so the position is past the first page.
		driver.tap(300, 200);
		driver.tap(300, 200);
		final int position = driver.position();
		// One step larger, then two smaller, ending one step smaller than at opening; after each
		// change the position, the drawing, the counter and the absence of a toast are all
		// checked.
		for (int id : new int[] { R.id.font_larger, R.id.font_smaller, R.id.font_smaller }) {
			driver.menu(id);
			assertEquals(position, driver.position());
			final PageCache chapter = driver.view.currentChapter;
			final Bitmap expected = Bitmap.createBitmap(320, 450, Bitmap.Config.RGB_565);
			chapter.paintPage(expected, (ZLTextPage)chapter.pages.get(driver.view.currentPageIndex));
			final Bitmap drawn = Bitmap.createBitmap(320, 450, Bitmap.Config.RGB_565);
			driver.view.drawOnBitmap(new Bundle(), drawn);
			assertTrue(drawn.sameAs(expected));
			// The counter is the current page index plus one, over the chapter's page count.
			assertEquals((driver.view.currentPageIndex + 1) + " / " + chapter.pages.size(), driver.counter());
			assertNull(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(16, driver.reader.fontSize);
		// After the changes the font size is 16 and the chapter fits in fewer than the 9 pages it
		// had at opening.
		assertTrue(driver.view.currentChapter.pages.size() < 9);
	}

	@Test
	public void scrollsWithHeaderAndFooter() {
		// The same menu item turns scroll mode on here and off further down.
		driver.menu(R.id.scroll_mode);
		assertTrue(driver.reader.ScrollMode);
		final Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// A battery broadcast at level 50 of 100, so the footer has a known value to show: 0.5.
		driver.activity.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		driver.settle();
		assertEquals(0.5f, driver.reader.mBatteryPercent, 0.001f);
		assertFalse(driver.reader.mTime.isEmpty());
		final Bitmap screen = driver.screen();
		final int tb = Color.rgb(110, 100, 90);
		int title = 0;
		// The title in the header: dark pixels (red below 160) in the top 32 rows, left of x 200.
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 32; y++) if (Color.red(screen.getPixel(x, y)) < 160) title++;
		}
		assertTrue(title > 30);
		// The battery icon's top row, 450 - 11 - 14 = 425: its edge at x 16 and a point at x 21
		// lower down are drawn in that colour, and a point at x 36 on the same row is not.
		final int batteryTop = 450 - 11 - 14;
		assertTrue(near(screen.getPixel(16, batteryTop), tb));
		assertTrue(near(screen.getPixel(16 + 5, batteryTop + 7), tb));
		assertFalse(near(screen.getPixel(16 + 20, batteryTop + 7), tb));

		final long down = SystemClock.uptimeMillis();
		driver.touch(MotionEvent.ACTION_DOWN, down, 0, 160, 400);
		// A slow drag of 300 px in all; scroll mode follows it by exactly 300.
		driver.touch(MotionEvent.ACTION_MOVE, down, 100, 160, 300);
		driver.settle();
		driver.touch(MotionEvent.ACTION_MOVE, down, 200, 160, 100);
		driver.settle();
		assertEquals(300, driver.view.getScrollY());
		// Holding still for a second before lifting means no fling, so the scroll stays at 300.
		driver.touch(MotionEvent.ACTION_MOVE, down, 1200, 160, 100);
		driver.touch(MotionEvent.ACTION_UP, down, 1300, 160, 100);
		driver.settle();
		assertEquals(300, driver.view.getScrollY());
		final int position = driver.position();
		boolean lineStart = false;
		// The saved position is the start of some line in the chapter, and past the start of the
		// book.
		for (Object page : driver.view.currentChapter.pages) {
			for (LineInfo line : ((ZLTextPage)page).LineInfos) {
				lineStart |= position == driver.view.currentChapter.getParagraphOffset(line.paragraphCursor.Index) + line.startElementIndex;
			}
		}
		assertTrue(lineStart);
		assertTrue(position > 0);
		final int scrolled = driver.view.getScrollY();
		// A quick 100 px swipe flings the view more than 300 px further.
		driver.swipe(160, 400, 160, 300, 4);
		assertTrue(driver.view.getScrollY() > scrolled + 300);

		driver.menu(R.id.scroll_mode);
		assertFalse(driver.reader.ScrollMode);
		final int start = driver.position();
		// Back in paged mode, a tap turns forward and lands exactly on a page's start.
		driver.tap(300, 200);
		assertEquals(pageStart(driver.view.currentPageIndex), driver.position());
		assertTrue(driver.position() > start);
	}

	@Test
	public void savesThePageBelowTheTopLineInScrollMode() {
		driver.menu(R.id.scroll_mode);
		// Three drags of 420 px each.
		for (int i = 0; i < 3; i++) driver.drag(160, 440, 160, 20);
		// The top lies below the last line of page 3, 1 pixel above page 4: page 4's start is
		// saved, when coming from above and from below.
		driver.drag(160, 440, 160, 29);
		// The four drags move the finger 3 × 420 + 411 = 1671 px, which lands 1 px above page 4.
		final int top = 4 * driver.view.getViewHeight() - 1;
		assertEquals(top, driver.view.getScrollY());
		assertEquals(pageStart(4), driver.position());
		// Up 40 px and back 31 px scrolls 9 px down into page 4.
		driver.drag(160, 200, 160, 160, 160, 191);
		assertEquals(4, driver.view.currentPageIndex);
		// Down 40 px and back 31 px returns to the same top, now from below, and page 4's start is
		// still saved.
		driver.drag(160, 200, 160, 240, 160, 209);
		assertEquals(top, driver.view.getScrollY());
		assertEquals(pageStart(4), driver.position());
	}

	@Test
	public void turnsWithTheAnimationChosen() {
		// Each menu choice must give the matching animation class on the next drag.
		driver.menu(R.id.slide);
		assertTrue(drag() instanceof SlideAnimation);
		driver.menu(R.id.curl);
		assertTrue(drag() instanceof CurlAnimation);
	}

	@Test
	public void readsANovelChapterByChapter() {
		// No single book, but a list of chapter files read in order.
		final Intent intent = ReaderDriver.intent(null).putExtra("chapters",
			new String[] { DIR + "chapter1.epub", DIR + "chapter2.epub", DIR + "chapter3.epub" });
		driver = new ReaderDriver(intent);
		final int pages = driver.view.currentChapter.pages.size();
		// Taps to the last page of the first chapter, whose position is kept for the way back.
		for (int i = 1; i < pages; i++) driver.tap(300, 200);
		final int last = driver.position();
		final long down = SystemClock.uptimeMillis();
		// A tap without settle: the turn to the next chapter waits with pendingDirection 1 while
		// the loading view shows.
		driver.touch(MotionEvent.ACTION_DOWN, down, 0, 300, 200);
		driver.touch(MotionEvent.ACTION_UP, down, 50, 300, 200);
		assertEquals(1, driver.view.pendingDirection);
		assertEquals(View.VISIBLE, driver.activity.findViewById(R.id.loading).getVisibility());
		// Once settled, the loading view is gone, and reading goes on at position 0 of the chapter
		// with id 1.
		driver.settle();
		assertEquals(View.GONE, driver.activity.findViewById(R.id.loading).getVisibility());
		assertEquals(1, driver.reader.mChapterId);
		assertEquals(0, driver.position());
		assertTrue(driver.says().contains("Chapter2 begins"));
		// The chapter after the new one has its text model loaded too.
		assertNotNull(driver.view.nextChapter.textModel);

		// A back tap from the start of chapter 1 returns to the last page of chapter 0.
		driver.tap(20, 200);
		assertEquals(0, driver.reader.mChapterId);
		assertEquals(last, driver.position());
		assertEquals(pages + " / " + pages, driver.counter());
	}

	@Test
	public void opensABookInAPasswordProtectedZip() {
		// First a wrong password, which must bring the toast, then the right one; the last driver
		// built is the one checked after the loop.
		for (String password : new String[] { "nope", "secret" }) {
			// The book is named as an entry inside the zip, after the colon, and the password goes
			// as an extra.
			driver = new ReaderDriver(ReaderDriver.intent(DIR + "secret.zip:book.epub").putExtra("password", password));
			if (password.equals("nope")) {
				assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
			}
		}
		// With the right password the book opens on its first of 9 pages.
		assertTrue(driver.reader.openBookComplete);
		assertEquals("1 / 9", driver.counter());
	}
}
