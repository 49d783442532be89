/*
 * Robolectric tests of the paged reading mode, where driver.view is a PageView and its
 * currentChapter PageCache holds the chapter's ZLTextPage pages. Helpers turn a page into its
 * saved position and into two bitmaps, one painted by the chapter for that page and one drawn by
 * the view, which tests compare pixel by pixel. The tests cover opening, and books that can't be
 * opened, turning by taps and swipes with the curl and slide animations, keeping the page across
 * leaving and coming back, and drawing the current page onto a bitmap.
 */
package org.geometerplus.zlibrary.ui.android.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import org.geometerplus.android.fbreader.R;
import org.geometerplus.fbreader.pagecache.PageCache;
import org.geometerplus.zlibrary.text.view.ZLTextPage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FBReaderActivityTest {
	private final ReaderDriver driver = new ReaderDriver(ReaderDriver.intent(ReaderDriver.BOOK));

	/**
	 * The position of a page's start, on the same scale as driver.position(), so that a saved
	 * position can be matched with a page.
	 */
	private int pageStart(int index) {
		final PageCache chapter = driver.view.currentChapter;
		return chapter.getCursorPosition(((ZLTextPage)chapter.pages.get(index)).StartCursor);
	}

	/**
	 * The page as the text side paints it, at the view's size and colour depth.
	 */
	private Bitmap painted(int index) {
		// sameAs is false for bitmaps of different size or config, so this must use the same 320 ×
		// 450 RGB_565 as drawn().
		final Bitmap bitmap = Bitmap.createBitmap(320, 450, Bitmap.Config.RGB_565);
		final PageCache chapter = driver.view.currentChapter;
		chapter.paintPage(bitmap, (ZLTextPage)chapter.pages.get(index));
		return bitmap;
	}

	private Bitmap drawn() {
		final Bitmap bitmap = Bitmap.createBitmap(320, 450, Bitmap.Config.RGB_565);
		driver.view.drawOnBitmap(new Bundle(), bitmap);
		return bitmap;
	}

	@Test
	public void opensOnTheFirstPageAndReportsBooksItCantOpen() {
		assertEquals(0, driver.position());
		// Right after opening, the view draws exactly what the chapter paints for its first page.
		assertTrue(drawn().sameAs(painted(0)));
		assertEquals("1 / 9", driver.counter());
		assertEquals(driver.reader.gViewHeight, driver.widget.getHeight());
		// The widget fills gViewHeight, and the counter's top equals the widget's height.
		assertEquals("the counter lies under the page", driver.widget.getHeight(),
			driver.activity.findViewById(R.id.page_counter).getTop());

		// A missing file and a zip the reader can't open as a book; each must leave the book
		// unopened and show the same toast.
		for (String book : new String[] { "src/test/resources/archives/missing.epub", "src/test/resources/archives/plain.zip" }) {
			final ReaderDriver failed = new ReaderDriver(ReaderDriver.intent(book));
			assertFalse(failed.reader.openBookComplete);
			assertEquals("The book can't be opened", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void turnsPagesByTapsAndSwipesWithCurlAndSlide() throws Exception {
		// A tap at x 300 turns forward and at x 20 turns back; a further back tap on the first
		// page only shows a toast.
		driver.tap(300, 200);
		assertEquals(pageStart(1), driver.position());
		driver.tap(20, 200);
		assertEquals(0, driver.position());
		driver.tap(20, 200);
		assertEquals("This is the first page", ShadowToast.getTextOfLatestToast());

		// A leftward swipe turns forward and a rightward one turns back.
		driver.swipe(280, 400, 40, 400, 4);
		assertEquals(pageStart(1), driver.position());
		driver.swipe(40, 400, 280, 400, 4);
		assertEquals(0, driver.position());

		final long down = SystemClock.uptimeMillis();
		// Events built by hand so the finger can stay down: after two moves the curl animation is
		// running and can be captured on screen.
		driver.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 280, 400, 0));
		driver.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, 200, 380, 0));
		driver.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, 150, 300, 0));
		assertTrue(driver.view.animation instanceof CurlAnimation);
		final Bitmap curl = driver.screen();
		// Writes the frame to target/curl.png.
		curl.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/curl.png"));
		int back = 0;
		for (int x = 0; x < 320; x++) {
			// Counts pixels exactly equal to mAnimationColor; more than 1000 must show while the
			// curl is drawn.
			for (int y = 0; y < 450; y++) if (curl.getPixel(x, y) == driver.reader.mAnimationColor) back++;
		}
		assertTrue(back > 1000);
		// The finger moves back right and lifts 200 ms later without moving, so there is no fling
		// and the page stays at position 0.
		driver.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_MOVE, 250, 300, 0));
		driver.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, 250, 300, 0));
		driver.settle();
		assertEquals("dragged back without a fling", 0, driver.position());

		// Switches to animation type 2 for the turns that follow.
		driver.view.setAnimationType(2);
		driver.swipe(280, 200, 40, 200, 4);
		assertEquals(pageStart(1), driver.position());
		final long tap = SystemClock.uptimeMillis();
		// A tap without settle, so the animation can be read while it starts: its shift is still
		// 0.
		driver.touch(MotionEvent.ACTION_DOWN, tap, 0, 300, 200);
		driver.touch(MotionEvent.ACTION_UP, tap, 50, 300, 200);
		assertEquals("the turn starts at the page's edge", 0, driver.view.animation.shift());
		driver.settle();
		// Once settled, the animation is cleared and the turn has landed on page 2.
		assertTrue(driver.view.animation == null);
		assertEquals(pageStart(2), driver.position());

		ShadowToast.reset();
		// From page 2, size - 3 taps reach the last page, with no toast along the way.
		for (int i = 3; i < driver.view.currentChapter.pages.size(); i++) driver.tap(300, 200);
		assertNull(ShadowToast.getTextOfLatestToast());
		// One more tap past the end shows the last-page toast and leaves the counter at 9 / 9.
		driver.tap(300, 200);
		assertEquals("This is the last page", ShadowToast.getTextOfLatestToast());
		assertEquals("9 / 9", driver.counter());
	}

	@Test
	public void keepsThePageWhenLeftAndReopened() {
		driver.tap(300, 200);
		driver.tap(300, 200);
		// Coming back restores page 2, shown as "3 / 9".
		driver.reopen();
		assertEquals(pageStart(2), driver.position());
		assertEquals("3 / 9", driver.counter());
	}

	@Test
	public void drawsTheCurrentPageOnABitmap() {
		driver.tap(300, 200);
		// After a turn, the bitmap drawn matches page 1 as painted.
		assertTrue(drawn().sameAs(painted(1)));
		// Pixel (30, 10) must differ from that colour, so the match isn't between two empty fills.
		assertNotEquals(Color.rgb(250, 246, 236), drawn().getPixel(30, 10));
	}
}
