package org.geometerplus.zlibrary.ui.android.view;

import java.util.LinkedList;

import org.geometerplus.fbreader.pagecache.PageCache;

/**
 * One worker thread that renders queued pages in order: lays each out by its syncState (2 forward
 * from StartCursor, 3 backward from EndCursor; 1 is laid out already), paints it into its bitmap
 * and tells the listener. A page whose cursors are not known yet (0) is discarded, to be queued
 * again once they are.
 */
final class RenderQueue implements Runnable {
	private final PageListener listener;
	private final PageCache paginator;
	private final LinkedList tasks = new LinkedList();
	private Thread thread;

	RenderQueue(PageListener listener, PageCache paginator) {
		this.listener = listener;
		this.paginator = paginator;
	}

	synchronized void enqueue(PageRenderTask task) {
		// Set before the page is queued, so it reads as waiting at once.
		task.page.setRenderStatus(IViewInterface.RenderStatus.INQUEUE);
		task.page.setRenderService(this);
		tasks.add(task);
		// The thread starts on the first enqueue, and again on an enqueue after stop.
		if (thread == null) {
			thread = new Thread(this, "RenderQueue");
			thread.start();
		}
		notifyAll();
	}

	/**
	 * Drops the queued pages and ends the thread.
	 */
	synchronized void stop() {
		while (!tasks.isEmpty()) {
			// Each dropped page is reported, so the listener can free it or queue it again.
			listener.onPageDiscarded(((PageRenderTask)tasks.removeFirst()).page);
		}
		// run returns at its next check; the page in hand still finishes.
		thread = null;
		notifyAll();
	}

	public void run() {
		while (true) {
			final PageView2 page;
			synchronized (this) {
				try {
					while (thread == Thread.currentThread() && tasks.isEmpty()) wait();
				} catch (InterruptedException e) {
					return;
				}
				if (thread != Thread.currentThread()) return;
				page = ((PageRenderTask)tasks.removeFirst()).page;
			}
			// Read outside the lock: the page is already off the queue.
			if (page.syncState == 0) {
				listener.onPageDiscarded(page);
				continue;
			}
			if (!page.allocBitmap()) {
				// Out of memory: far pages give back their bitmaps, then one more try.
				listener.recycle();
				if (!page.allocBitmap()) {
					listener.onPageDiscarded(page);
					continue;
				}
			}
			// PaintState tells paintPage which way to lay out; setting syncState to 1 afterwards
			// lets later renders reuse the layout.
			page.pageData.PaintState = page.syncState;
			paginator.paintPage(page.bitmap, page.pageData);
			page.syncState = 1;
			listener.onPageRendered(page);
		}
	}
}
