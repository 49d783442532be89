package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Point;

import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;

/**
 * Puts the view's first page at a paragraph, as onSizeChanged does, and marks the book open.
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
		page.pageData.StartCursor.setCursor(ZLTextParagraphCursor.cursor(view.textModel, paragraph));
		page.syncState = 2;
		page.setPageOffset(new Point(0, 0));
		page.setViewSize(view.getPageWidth(), view.getPageHeight(), 0);
		view.scrollTo(0, 0);
		view.pages.clear();
		view.pages.add(page);
		view.firstPageIndex = 0;
		view.lastPageIndex = 0;
		view.renderQueue.enqueue(new PageRenderTask(page));
		view.fbReader.openBookComplete = true;
		view.ensurePages(true);
		view.postInvalidate();
	}
}
