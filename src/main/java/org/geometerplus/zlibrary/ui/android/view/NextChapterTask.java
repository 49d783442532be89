package org.geometerplus.zlibrary.ui.android.view;

/**
 * After the chapter slots rotate forward: empties the freed next slot and loads the next chapter.
 */
final class NextChapterTask implements Runnable {
	private final PageView view;

	NextChapterTask(PageView view) {
		this.view = view;
	}

	public void run() {
		// Cancelled first, so a build still running for this slot stops early.
		view.nextChapter.cancelled = true;
		view.nextChapter.setModel(null);
		view.nextChapter.reset();
		view.loadAdjacentChapters();
	}
}
