package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.zip.ZipFileEntry;
import org.geometerplus.zlibrary.core.view.ViewWidget;
import org.geometerplus.zlibrary.ui.android.view.PageView;
import org.geometerplus.zlibrary.ui.android.view.PagedScrollView;

/**
 * The app's start: makes the reader controller and the reading view, and opens the book whose
 * path the intent's "book" extra gives, or in novel mode the "chapters" extra's files in order;
 * "password" opens a book in a protected ZIP. The "continuous" extra shows the book in the
 * continuous view (PagedScrollView), which has no options menu. No host app embeds the reader
 * here, so this Activity answers for one as the controller's Service: page turns and chapter
 * loading are allowed.
 */
public class FBReaderActivity extends Activity implements FBReader.Service {
	/**
	 * One controller for the activity's life; onCreate wires it to this activity before the view
	 * is made, since the view takes it in its constructor.
	 */
	private final FBReader reader = new FBReader();
	private ViewWidget view;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.reader);
		reader.myActivity = this;
		reader.mService = this;
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		reader.gViewWidth = metrics.widthPixels;
		// The page counter has a strip of its own under the reading frame.
		reader.gViewHeight = metrics.heightPixels - findViewById(R.id.page_counter).getLayoutParams().height;
		reader.batteryBg = BitmapFactory.decodeResource(getResources(), R.drawable.battery);
		// Fixed for the activity's life. The options menu and its item casts rely on this being
		// PageView.
		view = getIntent().getBooleanExtra("continuous", false) ? new PagedScrollView(this, reader) : new PageView(this, reader);
		reader.myView = view;
		((FrameLayout)findViewById(R.id.book_frame)).addView((View)view, 0);
		view.setSize(reader.gViewWidth, reader.gViewHeight);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(reader.mBatteryReceiver, filter);
		// Fills mTime now rather than after up to a minute. The battery level comes from the
		// sticky battery broadcast, which is delivered on registration.
		reader.mBatteryReceiver.onReceive(this, new Intent(Intent.ACTION_TIME_TICK));
		// The chapter index must be restored before the chapters extra is read below, which picks
		// the file to open by it.
		if (savedState != null) {
			reader.mSetGotoPosition = true;
			reader.mGotoPosition = savedState.getInt("Position");
			reader.mChapterId = savedState.getInt("Chapter");
		}
		String path = getIntent().getStringExtra("book");
		final String[] chapters = getIntent().getStringArrayExtra("chapters");
		if (chapters != null) {
			reader.NovelMode = true;
			reader.mChapters = chapters;
			// Opens the restored chapter, or the first on a fresh start; the index must lie within
			// chapters.
			path = chapters[reader.mChapterId];
		}
		// With neither a book nor chapters, the failure message shows instead of a view that never
		// loads.
		if (path == null) {
			reader.openBookFailed();
			return;
		}
		reader.mBookFile = ZLFile.createFileByPath(path);
		final String password = getIntent().getStringExtra("password");
		// The password only applies to a ZIP entry; for a tar entry or a plain file it is ignored.
		if (password != null && reader.mBookFile instanceof ZipFileEntry) {
			((ZipFileEntry)reader.mBookFile).setPassword(password);
		}
		// Stays up until notifyCanDisplay or openBookFailed hides it.
		reader.showLoading();
		view.openBook(new Book(reader.mBookFile));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The continuous view gets no menu, because onPrepareOptionsMenu and the item handlers
		// assume PageView.
		if (!(view instanceof PageView)) return false;
		getMenuInflater().inflate(R.menu.reader, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.scroll_mode).setChecked(reader.ScrollMode);
		return true;
	}

	/**
	 * Font size steps by 2 pixels (8 at least) and re-lays the chapter from the page's first word.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.font_larger:
			case R.id.font_smaller:
				// Larger goes from 18 to 20; smaller stops at 8, so 9 becomes 8, not 7.
				reader.fontSize = Math.max(8, reader.fontSize + (item.getItemId() == R.id.font_larger ? 2 : -2));
				view.refresh(true, false);
				return true;
			case R.id.scroll_mode:
				((PageView)view).setScrollMode(!reader.ScrollMode);
				return true;
			case R.id.curl:
				((PageView)view).setAnimationType(1);
				return true;
			case R.id.slide:
				((PageView)view).setAnimationType(2);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		view.savePosition(outState);
		outState.putInt("Chapter", reader.mChapterId);
	}

	@Override
	protected void onDestroy() {
		reader.forceQuit = true;
		// Registered in onCreate before any early return, so this is always balanced.
		unregisterReceiver(reader.mBatteryReceiver);
		view.clear();
		super.onDestroy();
	}

	/**
	 * No host app here, so every Service question is answered yes.
	 */
	public boolean isPageTurnAllowed() {
		return true;
	}

	public boolean isChapterCacheEnabled() {
		return true;
	}

	public void onChaptersRequested() {
	}
}
