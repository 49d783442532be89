package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.ui.android.view.PageView;

/**
 * The app's start: makes the reader controller and the reading view, and opens the book whose
 * path the intent's "book" extra gives. No host app embeds the reader here, so this Activity
 * answers for one as the controller's Service: page turns and chapter loading are allowed.
 */
public class FBReaderActivity extends Activity implements FBReader.Service {
	private final FBReader reader = new FBReader();
	private PageView view;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.reader);
		reader.myActivity = this;
		reader.mService = this;
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		reader.gViewWidth = metrics.widthPixels;
		reader.gViewHeight = metrics.heightPixels;
		view = new PageView(this, reader);
		reader.myView = view;
		((FrameLayout)findViewById(R.id.book_frame)).addView(view, 0);
		view.setSize(reader.gViewWidth, reader.gViewHeight);
		if (savedState != null) {
			reader.mSetGotoPosition = true;
			reader.mGotoPosition = savedState.getInt("Position");
		}
		final String path = getIntent().getStringExtra("book");
		if (path == null) {
			reader.openBookFailed();
			return;
		}
		reader.showLoading();
		view.openBook(new Book(ZLFile.createFileByPath(path)));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		view.savePosition(outState);
	}

	@Override
	protected void onDestroy() {
		reader.forceQuit = true;
		view.clear();
		super.onDestroy();
	}

	public boolean isPageTurnAllowed() {
		return true;
	}

	public boolean isChapterCacheEnabled() {
		return true;
	}

	public void onChaptersRequested() {
	}
}
