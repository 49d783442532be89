package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Point;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/**
 * Puts the view's first page at a paragraph, as onSizeChanged does, and marks the book open. When
 * the reader has a position to go to, the first page starts there instead.
 */
final class ScrollToRunnable implements Runnable {
	private final PagedScrollView view;
	private final int paragraph;

	ScrollToRunnable(PagedScrollView view, int paragraph) {
		this.view = view;
		this.paragraph = paragraph;
	}

	public void run() {
		final PageView2 page = new PageView2();
		final ZLTextWordCursor start = page.pageData.StartCursor;
		start.setCursor(ZLTextParagraphCursor.cursor(view.textModel, paragraph));
		final FBReader reader = view.fbReader;
		// A pending position overrides the paragraph and is used only once.
		if (reader.mSetGotoPosition) {
			reader.mSetGotoPosition = false;
			view.paginator.moveToPosition(start, reader.mGotoPosition);
		}
		// 2: when rendered, the page is laid out forward from its start cursor.
		page.syncState = 2;
		page.setPageOffset(new Point(0, 0));
		page.setViewSize(view.getPageWidth(), view.getPageHeight(), 0);
		// Scroll position and page list are reset before the new page goes in at index 0.
		view.scrollTo(0, 0);
		view.pages.clear();
		view.pages.add(page);
		view.firstPageIndex = 0;
		view.lastPageIndex = 0;
		view.renderQueue.enqueue(new PageRenderTask(page));
		// Set before the neighbours are prepared.
		view.fbReader.openBookComplete = true;
		// The pages below are prepared first.
		view.ensurePages(true);
		// Inside the text, the pages above are prepared too, so that the view can scroll back.
		if (!start.isStartOfText()) view.ensurePages(false);
		view.postInvalidate();
	}
}
