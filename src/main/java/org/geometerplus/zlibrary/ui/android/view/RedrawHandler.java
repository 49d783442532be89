package org.geometerplus.zlibrary.ui.android.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.geometerplus.fbreader.pagecache.PageCache;

/**
 * PageView's messages on the UI thread: 2, the page count is not known yet (arg1, arg2 are -1);
 * 1, a chapter's pages are all built: the current chapter finds its page and shows the counter,
 * a neighbour chapter ends the loading sign and makes the turn that waited for it.
 */
final class RedrawHandler extends Handler {
	private final PageView view;

	RedrawHandler(PageView view) {
		// The main looper, so messages sent from the build thread are handled on the UI thread.
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == 2) {
			view.reader.onNotifyChagePage(message.arg1, message.arg2);
		} else if (message.what == 1) {
			final PageCache chapter = (PageCache)message.obj;
			// Nothing happens while the chapter is still building.
			if (chapter.building) return;
			if (chapter == view.currentChapter) {
				view.locateCurrentPage();
				// The counter counts from 1: index 0 shows as page 1 of the page count.
				view.reader.onNotifyChagePage(view.currentPageIndex + 1, chapter.pages.size());
			} else {
				chapter.complete = true;
				view.reader.hideLoading();
				// pendingDirection 1 waits for the next chapter and 2 for the previous; the turn
				// is made only when the finished chapter is that one.
				if (view.pendingDirection == 1 && chapter == view.nextChapter) view.nextPage();
				else if (view.pendingDirection == 2 && chapter == view.prevChapter) view.prevPage();
			}
		}
	}
}
