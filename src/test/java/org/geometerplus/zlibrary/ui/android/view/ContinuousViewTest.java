/*
 * Robolectric tests of the continuous reading mode, where the reading widget is a PagedScrollView
 * whose pages are PageView2 items stacked one page height apart. Each test gets its own
 * ReaderDriver, opened on the sample book, and sends gestures through it to the widget. It calls
 * settle after each step so that queued renders and flings finish before the assertions read the
 * scroll offset, render status, counter, thumb or saved position. The tests cover rendering and
 * recycling of pages, the percent counter and scroll thumb, a book that fails to open,
 * repagination after a width change, and the saved top-line position across leaving and coming
 * back.
 */
package org.geometerplus.zlibrary.ui.android.view;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import org.geometerplus.android.fbreader.R;

import org.geometerplus.zlibrary.text.view.LineInfo;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinuousViewTest {
	/**
	 * With the continuous extra the tests expect driver.scroll to be set, and driver.view to be
	 * null, so view below is the reading widget itself.
	 */
	private final ReaderDriver driver = new ReaderDriver(ReaderDriver.intent(ReaderDriver.BOOK).putExtra("continuous", true));
	private final PagedScrollView view = driver.scroll;

	private PageView2 page(int index) {
		// pages holds plain Objects, hence the cast; index counts pages from the top of the book,
		// and page i starts at i * getPageHeight() of scroll.
		return (PageView2)view.pages.get(index);
	}

	/**
	 * A drag that stops before the finger is lifted, so that nothing flings.
	 */
	private void drag(int distance) {
		final long down = SystemClock.uptimeMillis();
		driver.touch(MotionEvent.ACTION_DOWN, down, 0, 160, 450);
		// The finger travels 100 px more than distance: the test below shows drag(120) scrolling
		// exactly 120 while the finger moves 220 px, so those 100 px go unscrolled.
		driver.touch(MotionEvent.ACTION_MOVE, down, 100, 160, 450 - 100 - distance / 2);
		driver.settle();
		driver.touch(MotionEvent.ACTION_MOVE, down, 200, 160, 450 - 100 - distance);
		driver.settle();
		// Holding still for a second at the final point before lifting leaves no recent speed at
		// the up event, so the scroll stops where the finger does.
		driver.touch(MotionEvent.ACTION_MOVE, down, 1200, 160, 450 - 100 - distance);
		driver.touch(MotionEvent.ACTION_UP, down, 1300, 160, 450 - 100 - distance);
		driver.settle();
	}

	@Test
	public void rendersScrollsAndRecyclesPages() {
		assertTrue(driver.reader.openBookComplete);
		assertEquals(IViewInterface.RenderStatus.RENDERED, page(0).getRenderStatus());
		// The first page starts at the start of the text, and each page starts where the one above
		// it ends.
		assertTrue(page(0).pageData.StartCursor.isStartOfText());
		assertEquals(page(0).pageData.EndCursor, page(1).pageData.StartCursor);
		final android.graphics.Bitmap screen = driver.screen();
		// Counts dark pixels (red below 100) in a 184 × 30 strip at the top left, to prove that
		// text really reached the screen and not just the page state.
		int dark = 0;
		for (int x = 16; x < 200; x++) {
			for (int y = 0; y < 30; y++) if (Color.red(screen.getPixel(x, y)) < 100) dark++;
		}
		assertTrue(dark > 50);

		// A sideways drag past the slop scrolls nothing.
		driver.drag(300, 300, 100, 300);
		// Only vertical motion scrolls this view.
		assertEquals(0, view.getScrollY());

		drag(120);
		assertEquals(120, view.getScrollY());
		// Four 50 px steps 10 ms apart make a quick swipe, and the fling carries the scroll far
		// beyond the 200 px the finger moved.
		driver.swipe(160, 400, 160, 200, 4);
		assertTrue(view.getScrollY() > 900);
		// Index of the page at the top of the viewport; it and the next four, clipped to the list
		// size, must all be rendered.
		final int top = view.getScrollY() / view.getPageHeight();
		for (int i = top; i <= top + 4 && i < view.pages.size(); i++) {
			assertEquals(IViewInterface.RenderStatus.RENDERED, page(i).getRenderStatus());
		}
		// A second fling moves page 0 far enough away that its bitmap is dropped and its status
		// goes back to NONE.
		driver.swipe(160, 400, 160, 200, 4);
		assertNull(page(0).bitmap);
		assertEquals(IViewInterface.RenderStatus.NONE, page(0).getRenderStatus());
	}

	private int percent() {
		final String counter = driver.counter();
		// Continuous mode shows the counter as a percentage such as "37%"; the suffix is checked
		// before parsing so that a paged counter like "1 / 9" fails here.
		assertTrue(counter.endsWith("%"));
		return Integer.parseInt(counter.substring(0, counter.length() - 1));
	}

	@Test
	public void showsProgressAndThumb() {
		final View thumb = driver.activity.findViewById(R.id.scroll_thumb);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		final int height = driver.reader.gViewHeight;
		// The thumb must be longer than 1/20 and shorter than 1/2 of the view height.
		assertTrue(thumb.getHeight() > height / 20 && thumb.getHeight() < height / 2);
		int progress = -1;
		for (int i = 0; i < 4; i++) {
			drag(150);
			assertTrue(percent() > progress);
			assertTrue(percent() < 50);
			progress = percent();
			// The thumb's offset over its track, height minus thumb height, rounded to a percent,
			// must equal the counter: with a 400 px track, a translation of 100 gives 25.
			assertEquals(progress, Math.round(thumb.getTranslationY() * 100 / (height - thumb.getHeight())));
		}
		// Four flings reach the end of the book, where the counter reads 100 and the thumb sits at
		// the bottom of its track to within 1 px.
		for (int i = 0; i < 4; i++) driver.swipe(160, 400, 160, 200, 4);
		assertEquals(100, percent());
		assertEquals(height - thumb.getHeight(), thumb.getTranslationY(), 1f);
	}

	@Test
	public void turnsNothingBeforeABookIsOpen() {
		// A file that doesn't exist; turning pages must then do nothing, and the open failure is
		// still the latest toast.
		final ReaderDriver failed = new ReaderDriver(ReaderDriver.intent("src/test/resources/archives/missing.epub").putExtra("continuous", true));
		failed.scroll.nextPage();
		failed.scroll.prevPage();
		assertEquals("The book can't be opened", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, failed.activity.findViewById(R.id.scroll_thumb).getVisibility());
	}

	@Test
	public void repagesFromTheTopPageWhenTheWidthChanges() {
		for (int i = 0; i < 2; i++) {
			view.nextPage();
			driver.settle();
		}
		// Each nextPage scrolls by exactly one page height.
		assertEquals(2 * view.getPageHeight(), view.getScrollY());
		final ZLTextWordCursor top = new ZLTextWordCursor();
		// Copied into a fresh cursor before the relayout, so it can be compared with the new pages
		// after it.
		top.setCursor(page(2).pageData.StartCursor);
		RuntimeEnvironment.setQualifiers("w470dp-h320dp");
		// Relaid out at 470 × 320: the page that was at the top becomes page 0 at scroll 0, its
		// bitmap follows the new width, and the chain of pages still joins end to start.
		view.layout(0, 0, 470, 320);
		driver.settle();
		assertEquals(0, view.getScrollY());
		assertEquals(470, view.getPageWidth());
		assertEquals(top, page(0).pageData.StartCursor);
		assertEquals(470, page(0).bitmap.getWidth());
		assertEquals(page(0).pageData.EndCursor, page(1).pageData.StartCursor);
	}

	@Test
	public void savesThePositionOfTheTopLine() {
		for (int i = 0; i < 2; i++) {
			view.nextPage();
			driver.settle();
		}
		final int pageStart = view.paginator.getCursorPosition(page(2).pageData.StartCursor);
		// The saved position of a page turned to exactly is that page's start.
		assertEquals(pageStart, driver.position());
		drag(100);
		final int position = driver.position();
		int y = 0;
		int expected = -1;
		for (LineInfo line : page(2).pageData.LineInfos) {
			// The saved position is the first line of page 2 whose top lies at least 100 px down:
			// with 40 px lines, y runs 0, 40, 80, 120, so the fourth line is chosen.
			if (y >= 100) {
				expected = view.paginator.getParagraphOffset(line.paragraphCursor.Index) + line.startElementIndex;
				break;
			}
			// A line's full height is its height plus descent plus the space after it.
			y += line.height + line.descent + line.vSpaceAfter;
		}
		// That line lies past the page start, so the check can't pass by saving the page start.
		assertTrue(expected > pageStart);
		assertEquals(expected, position);
		driver.reopen();
		assertEquals(position, driver.position());
		// One page back from there lands above the saved line but still after the start of the
		// book.
		driver.scroll.prevPage();
		driver.settle();
		assertTrue(driver.position() > 0 && driver.position() < position);
	}
}
