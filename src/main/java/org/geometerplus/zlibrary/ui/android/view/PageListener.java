package org.geometerplus.zlibrary.ui.android.view;

/**
 * What a RenderQueue tells its view, from the queue's thread.
 */
interface PageListener {
	void onPageRendered(PageView2 pageView);
	/**
	 * The page got no picture: cursors not known, no memory, or the queue stopped.
	 */
	void onPageDiscarded(PageView2 pageView);
	/**
	 * Gives back the bitmaps of pages far from the view.
	 */
	void recycle();
	void onPause();
	void onResume();
	void onRelease();
}
