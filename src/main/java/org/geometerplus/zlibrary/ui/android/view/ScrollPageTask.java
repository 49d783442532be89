/*
 * Wraps one PageCache.paintPage call as a Runnable, so painting an already laid-out page into a
 * given bitmap can run later on another thread.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;

import org.geometerplus.fbreader.pagecache.PageCache;
import org.geometerplus.zlibrary.text.view.ZLTextPage;

/**
 * Paints a page of a chapter into a bitmap.
 */
final class ScrollPageTask implements Runnable {
	private final PageCache chapter;
	private final ZLTextPage page;
	private final Bitmap bitmap;

	ScrollPageTask(PageCache chapter, ZLTextPage page, Bitmap bitmap) {
		this.chapter = chapter;
		this.page = page;
		this.bitmap = bitmap;
	}

	public void run() {
		chapter.paintPage(bitmap, page);
	}
}
