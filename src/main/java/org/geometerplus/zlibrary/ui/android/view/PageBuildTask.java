/*
 * Wraps one call of PageCache.buildPages as a Runnable, so the build can run later on another
 * thread with the cursor, bitmap and handler given when the task is made.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.os.Handler;

import org.geometerplus.fbreader.pagecache.PageCache;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/**
 * Builds a chapter's pages from a cursor (null: the chapter's start), kept as it is now.
 */
final class PageBuildTask implements Runnable {
	private final PageCache chapter;
	private final ZLTextWordCursor cursor;
	private final Bitmap bitmap;
	private final Handler handler;

	PageBuildTask(PageCache chapter, ZLTextWordCursor cursor, Bitmap bitmap, Handler handler) {
		this.chapter = chapter;
		// setCursor copies the position into a fresh cursor that only this task holds, so later
		// moves of the caller's cursor cannot shift where the build begins.
		if (cursor != null) {
			this.cursor = new ZLTextWordCursor();
			this.cursor.setCursor(cursor);
		} else {
			this.cursor = null;
		}
		this.bitmap = bitmap;
		this.handler = handler;
	}

	public void run() {
		chapter.buildPages(cursor, bitmap, handler);
	}
}
