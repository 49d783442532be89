package org.geometerplus.zlibrary.ui.android.view;

/**
 * After the chapter slots rotate back: empties the freed previous slot and loads the chapter
 * before.
 */
final class PrevChapterTask implements Runnable {
	private final PageView view;

	PrevChapterTask(PageView view) {
		this.view = view;
	}

	public void run() {
		// Cancelled first, so a build still running for this slot stops early.
		view.prevChapter.cancelled = true;
		view.prevChapter.setModel(null);
		view.prevChapter.reset();
		view.loadAdjacentChapters();
	}
}
