package org.geometerplus.zlibrary.ui.android.view;

/**
 * A page to render.
 */
final class PageRenderTask {
	/**
	 * Enqueueing sets its render status to INQUEUE.
	 */
	final PageView2 page;

	PageRenderTask(PageView2 page) {
		this.page = page;
	}
}
