/*
 * ReaderDriver drives FBReaderActivity under Robolectric from an Intent, finds the reading widget
 * as the first child of book_frame, and exposes it as view or scroll, along with the FBReader
 * behind it. Gestures build MotionEvents timed from one down time and dispatch them to the widget,
 * then call settle. settle first idles the main looper until background page builds are done, then
 * steps and draws frames so that animations and flings end. reopen saves the instance state, tears
 * the Activity down and starts a new one from the same intent. position, counter and says read
 * back what a user would see or have saved.
 */
package org.geometerplus.zlibrary.ui.android.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.FBReaderActivity;
import org.geometerplus.android.fbreader.R;
import org.geometerplus.fbreader.pagecache.PageCache;
import org.geometerplus.zlibrary.core.view.ViewWidget;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/**
 * Runs the app's Activity under Robolectric as a user would: touches, leaving and coming back,
 * and what the screen shows.
 */
public final class ReaderDriver {
	/**
	 * A path relative to the working directory of the test run.
	 */
	public static final String BOOK = "src/test/resources/archives/book.epub";

	/**
	 * Kept so that reopen starts the new Activity with the same extras.
	 */
	private final Intent intent;
	public ActivityController<FBReaderActivity> controller;
	public FBReaderActivity activity;
	/**
	 * The reading view: view when it is a PageView, scroll when a PagedScrollView.
	 */
	public View widget;
	/**
	 * After start, view is set when the widget is a PageView and scroll when it is a
	 * PagedScrollView; the other stays null.
	 */
	public PageView view;
	public PagedScrollView scroll;
	public FBReader reader;

	/**
	 * book may be null, as for a book given as a list of chapters.
	 */
	public static Intent intent(String book) {
		return new Intent(RuntimeEnvironment.getApplication(), FBReaderActivity.class).putExtra("book", book);
	}

	/**
	 * Setup runs in the constructor, so the fields are ready as soon as a driver is built.
	 */
	public ReaderDriver(Intent intent) {
		this.intent = intent;
		start(null);
	}

	private void start(Bundle state) {
		controller = Robolectric.buildActivity(FBReaderActivity.class, intent);
		// With a saved Bundle, setup restores from it, as after reopen.
		if (state == null) controller.setup();
		else controller.setup(state);
		activity = controller.get();
		widget = ((FrameLayout)activity.findViewById(R.id.book_frame)).getChildAt(0);
		view = widget instanceof PageView ? (PageView)widget : null;
		scroll = widget instanceof PagedScrollView ? (PagedScrollView)widget : null;
		reader = view != null ? view.reader : scroll.fbReader;
		// Settling here means a new driver is already past its first builds.
		settle();
	}

	/**
	 * Leaves the app, its state saved, and comes back.
	 */
	public void reopen() {
		final Bundle state = new Bundle();
		// The state is saved before pause, stop and destroy, so the Bundle holds it when the new
		// Activity is started from it.
		controller.saveInstanceState(state).pause().stop().destroy();
		start(state);
	}

	/**
	 * Waits (at most 10 s) for the chapters' background builds, then draws 2 s of frames, so that
	 * animations and flings end.
	 */
	public void settle() {
		// Up to 1000 rounds of about 10 ms each, roughly 10 s, ending as soon as built() holds.
		for (int i = 0; i < 1000 && !built(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(0);
			try {
				// Real sleep gives the background builds time to run between idles of the main
				// looper; an interruption just ends that wait early.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// 100 frames of 20 ms: 2 s of looper time, with the screen drawn on each frame.
		for (int frame = 0; frame < 100; frame++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			screen();
		}
	}

	private boolean built() {
		// A book that failed to open has nothing to build, so settle doesn't wait the full 10 s
		// for it.
		if (!reader.openBookComplete) return true;
		if (scroll != null) {
			for (Object page : scroll.pages) {
				// In continuous mode, building is done once no page is still queued for rendering.
				if (((PageView2)page).getRenderStatus() == IViewInterface.RenderStatus.INQUEUE) return false;
			}
			return true;
		}
		// In paged mode, each of the three chapters that has a text model must be complete; a
		// chapter without one is skipped.
		for (PageCache chapter : new PageCache[] { view.currentChapter, view.nextChapter, view.prevChapter }) {
			if (chapter.textModel != null && !chapter.complete) return false;
		}
		return true;
	}

	public Bitmap screen() {
		final View decor = activity.getWindow().getDecorView();
		// The whole decor view, counter and thumb included, in ARGB_8888.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void shot(String name) throws Exception {
		// Writes the screen to target/<name>.png.
		screen().compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/" + name + ".png"));
	}

	public void touch(int action, long down, long time, int x, int y) {
		// Each event is timed at down + time, with no meta state.
		widget.dispatchTouchEvent(MotionEvent.obtain(down, down + time, action, x, y, 0));
	}

	public void tap(int x, int y) {
		final long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, 0, x, y);
		// The finger is lifted after 50 ms, without moving.
		touch(MotionEvent.ACTION_UP, down, 50, x, y);
		settle();
	}

	/**
	 * A drag from (x, y) to (toX, toY) in steps of 10 ms each: a quick one flings.
	 */
	public void swipe(int x, int y, int toX, int toY, int steps) {
		final long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, 0, x, y);
		for (int i = 1; i <= steps; i++) {
			// Points are spread evenly with integer division: swipe(160, 400, 160, 200, 4) moves
			// to y 350, 300, 250 and 200 at 10 to 40 ms, and lifts at 50 ms.
			touch(MotionEvent.ACTION_MOVE, down, i * 10, x + (toX - x) * i / steps, y + (toY - y) * i / steps);
		}
		touch(MotionEvent.ACTION_UP, down, steps * 10 + 10, toX, toY);
		settle();
	}

	/**
	 * A slow drag through the points (x, y, x, y, ...), a second apart: the finger stops at the
	 * last one, so nothing flings.
	 */
	public void drag(int... points) {
		final long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, 0, points[0], points[1]);
		for (int i = 2; i < points.length; i += 2) {
			// i is the index in the array, so the k-th point after the first comes at k × 1000 ms;
			// the view is settled after each move.
			touch(MotionEvent.ACTION_MOVE, down, i * 500, points[i], points[i + 1]);
			settle();
		}
		// Lifts 1 s after the last move, at the last point: drag(300, 300, 100, 300) moves at 1000
		// ms and lifts at 2000 ms.
		touch(MotionEvent.ACTION_UP, down, points.length * 500, points[points.length - 2], points[points.length - 1]);
		settle();
	}

	public void menu(int id) {
		// Chooses an options menu item by id, as a user would.
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	public int position() {
		final Bundle bundle = new Bundle();
		((ViewWidget)widget).savePosition(bundle);
		// The saved position, or 0 if the widget saved none.
		return bundle.getInt("Position");
	}

	public String counter() {
		return ((TextView)activity.findViewById(R.id.page_counter)).getText().toString();
	}

	/**
	 * The counter, the first words of the page shown, and what the user was told since last asked.
	 */
	public String says() {
		final StringBuilder words = new StringBuilder();
		// In continuous mode the chapter being read is the scroll view's paginator.
		final PageCache chapter = view != null ? view.currentChapter : scroll.paginator;
		if (reader.openBookComplete) {
			final ZLTextWordCursor cursor = new ZLTextWordCursor();
			// The saved position is turned back into a cursor, starting from paragraph 0 of the
			// chapter's text model.
			cursor.setCursor(ZLTextParagraphCursor.cursor(chapter.textModel, 0));
			chapter.moveToPosition(cursor, position());
			final ArrayList elements = chapter.textModel.getParagraph(cursor.getParagraphIndex());
			// Gathers the paragraph's elements from the cursor until about 40 characters are
			// collected; an element that is not a String is shown as "[picture]".
			for (int i = cursor.getElementIndex(); i < elements.size() && words.length() < 40; i++) {
				words.append(elements.get(i) instanceof String ? elements.get(i) : "[picture]").append(' ');
			}
		}
		final String told = ShadowToast.getTextOfLatestToast();
		// The toast is consumed, so the next call reports only what was told after this one.
		ShadowToast.reset();
		// For example "[3 / 9] first words…", with " (told: ...)" appended when a toast was shown.
		return "[" + counter() + "] " + words.toString().trim() + "…" + (told != null ? " (told: " + told + ")" : "");
	}
}
