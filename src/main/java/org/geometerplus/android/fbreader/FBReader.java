package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.zip.ZipFileEntry;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ViewWidget;

/**
 * The reader controller: the reading settings and state the views read, and what the views tell
 * the reader, shown on myActivity.
 */
public class FBReader {
	/**
	 * The reader's link to a host app that embeds it.
	 */
	public interface Service {
		boolean isPageTurnAllowed();
		boolean isChapterCacheEnabled();
		void onChaptersRequested();
	}

	/**
	 * Margins around the text, in pixels; scroll mode's header and footer sit inside them.
	 */
	public int left_margin = 16;
	public int right_margin = 16;
	public int top_margin = 32;
	public int bottom_margin = 32;
	public boolean NovelMode = false;
	public boolean ScrollMode = false;
	public ZLColor bgColor = new ZLColor(250, 246, 236);
	public ZLColor fontColor = new ZLColor(40, 40, 40);
	/**
	 * Header and footer text.
	 */
	public ZLColor tbColor = new ZLColor(110, 100, 90);
	/**
	 * The page's wallpaper, and the picture tiled behind the header and footer when there is one.
	 */
	public Bitmap wallPaper = null;
	public Bitmap wallPaper2 = null;
	/**
	 * The body text's size in pixels.
	 */
	public int fontSize = 18;
	public int mAnimationColor = Color.rgb(225, 220, 205);

	public Activity myActivity;
	public ViewWidget myView;
	public ZLFile mBookFile;
	public Service mService;
	/**
	 * The reading frame's size in pixels, set by the activity before the view is made. onSingleTap
	 * splits taps at half the width, and the scroll thumb is sized and moved against the height.
	 */
	public int gViewWidth;
	public int gViewHeight;
	public boolean openBookComplete = false;
	public boolean forceQuit = false;

	/**
	 * Set together with mGotoPosition only when the activity is recreated from saved state.
	 */
	public boolean mSetGotoPosition = false;
	public int mGotoPosition = 0;
	/**
	 * In novel mode the book's chapters, each a file path, and the index of the one shown.
	 */
	public String[] mChapters = new String[0];
	/**
	 * Index into mChapters. Neighbours at mChapterId - 1 and + 1 count only in novel mode and
	 * within the array.
	 */
	public int mChapterId = 0;

	/**
	 * The battery outline drawn in scroll mode's footer, filled to mBatteryPercent (0 to 1), and
	 * the time beside it, kept current by mBatteryReceiver.
	 */
	public Bitmap batteryBg = null;
	public float mBatteryPercent = 0;
	public String mTime = "";
	public final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A time tick only refreshes the time; the level stays as the last battery broadcast
			// left it.
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// A level of 45 on a scale of 100 gives 0.45. A missing level reads as 0 and a
				// missing scale as 100.
				mBatteryPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
					/ (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			}
			// Either broadcast redraws the view; postInvalidate may be called from any thread.
			mTime = DateFormat.getTimeFormat(context).format(new Date());
			((View)myView).postInvalidate();
		}
	};

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 is 15 px, and 3 dp gives 4.5 + 0.5, so 5
	 * px.
	 */
	public int DP2Pixel(int dp) {
		return (int)(dp * myActivity.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Outside novel mode there are no neighbour chapters, whatever mChapters holds.
	 */
	private boolean hasChapter(int index) {
		return NovelMode && index >= 0 && index < mChapters.length;
	}

	/**
	 * Makes a new Book on every call, so the chapter's meta info is read from its file again each
	 * time.
	 */
	private Book chapter(int index) {
		if (!hasChapter(index)) return null;
		return new Book(ZLFile.createFileByPath(mChapters[index]));
	}

	public Book getNextChapter() {
		return chapter(mChapterId + 1);
	}

	public Book getPrevChapter() {
		return chapter(mChapterId - 1);
	}

	/**
	 * Starts loading the neighbour chapters; false when there is no next one.
	 */
	public boolean cacheNextChapter() {
		if (!hasChapter(mChapterId + 1)) return false;
		myView.loadAdjacentChapters();
		return true;
	}

	/**
	 * Mirrors cacheNextChapter. Both load both neighbours, so either one caches the other side
	 * too.
	 */
	public boolean cachePrevChapter() {
		if (!hasChapter(mChapterId - 1)) return false;
		myView.loadAdjacentChapters();
		return true;
	}

	private void show(int id, int visibility) {
		myActivity.findViewById(id).setVisibility(visibility);
	}

	private void tell(int message) {
		Toast.makeText(myActivity, message, Toast.LENGTH_SHORT).show();
	}

	public void showLoading() {
		show(R.id.loading, View.VISIBLE);
	}

	public void hideLoading() {
		show(R.id.loading, View.GONE);
	}

	public void notifyCanDisplay() {
		hideLoading();
	}

	/**
	 * A rebuild has ended; the page and the counter show what changed.
	 */
	public void notifyChangeFontSizeEnd() {
		hideLoading();
	}

	/**
	 * The views ask before a drag turns a page; the reader lets it.
	 */
	public boolean notifyStartGesture() {
		return true;
	}

	/**
	 * At the end of the text: false while a next chapter comes (the turn waits for it), else the
	 * user is told.
	 */
	public boolean notifyAtTheEnd() {
		if (hasChapter(mChapterId + 1)) return false;
		tell(R.string.at_the_end);
		return true;
	}

	/**
	 * Mirrors notifyAtTheEnd for the first chapter's start.
	 */
	public boolean notifyAtTheBegin() {
		if (hasChapter(mChapterId - 1)) return false;
		tell(R.string.at_the_begin);
		return true;
	}

	/**
	 * The continuous view's thumb, at the reading frame's right edge, is this part of its height.
	 * The view tells it from its render thread.
	 */
	public void notifyScrollThumbRatio(final float ratio) {
		// Views may be touched only on the UI thread, and this is told from the render thread.
		myActivity.runOnUiThread(new Runnable() {
			public void run() {
				final View thumb = myActivity.findViewById(R.id.scroll_thumb);
				// Ratio 0.25 of a 1000 px frame gives a 250 px thumb.
				thumb.getLayoutParams().height = (int)(ratio * gViewHeight);
				thumb.setVisibility(View.VISIBLE);
				thumb.requestLayout();
			}
		});
	}

	/**
	 * Shows "page / pages"; -1 while the count is not known.
	 */
	public void onNotifyChagePage(int page, int pages) {
		((TextView)myActivity.findViewById(R.id.page_counter)).setText(
			pages < 0 ? "" : myActivity.getString(R.string.page_counter, page, pages));
	}

	/**
	 * A tap on the right half turns on, on the left half back.
	 */
	public void onSingleTap(int x, int y) {
		// A tap exactly on the middle turns on: in a 1080 px frame, x 540 goes on and 539 goes
		// back.
		if (x * 2 >= gViewWidth) myView.nextPage();
		else myView.prevPage();
	}

	/**
	 * PageView's scroll mode tells only this, with 1; the continuous view tells its progress
	 * through onScroll too.
	 */
	public void onScrollBegin(float progress) {
	}

	/**
	 * The continuous view's progress, 0 to 1: the counter shows it as a percentage and the thumb
	 * moves as far along the frame.
	 */
	public void onScroll(float progress) {
		((TextView)myActivity.findViewById(R.id.page_counter)).setText(
			myActivity.getString(R.string.progress, Math.round(progress * 100)));
		final View thumb = myActivity.findViewById(R.id.scroll_thumb);
		// Moves over the room left below the thumb: a 1000 px frame, a 250 px thumb and progress
		// 0.5 put it 375 px down.
		thumb.setTranslationY(progress * (gViewHeight - thumb.getLayoutParams().height));
	}

	/**
	 * The final position is shown like any other.
	 */
	public void onScrollEnd(float progress) {
		onScroll(progress);
	}

	/**
	 * A book in a ZIP whose password is missing or wrong is told as such.
	 */
	public void openBookFailed() {
		hideLoading();
		tell(mBookFile instanceof ZipFileEntry && ((ZipFileEntry)mBookFile).getError(0) == 4
			? R.string.wrong_password : R.string.open_failed);
	}
}
