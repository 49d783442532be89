package org.geometerplus.zlibrary.ui.android.view;

import java.util.ArrayList;
import java.util.LinkedList;

import org.geometerplus.fbreader.pagecache.PageCache;

/**
 * Runs queued tasks in order on a thread of its own. clearTasks drops the queue and cancels the
 * builds of the chapters registered with addChapter.
 */
class PageBuildThread implements Runnable {
	private final LinkedList tasks = new LinkedList();
	private final ArrayList chapters = new ArrayList();
	private Thread thread;
	protected boolean paused = false;
	protected boolean busy = false;

	void start() {
		thread = new Thread(this, getClass().getSimpleName());
		thread.start();
	}

	synchronized void stop() {
		// With thread cleared, run returns at its next check, even from inside the wait.
		thread = null;
		clearTasks();
		// Wakes a waiting run so that it sees the stop.
		notifyAll();
	}

	void addChapter(PageCache chapter) {
		chapters.add(chapter);
	}

	synchronized void addTask(Runnable task) {
		tasks.add(task);
		notifyAll();
	}

	synchronized void clearTasks() {
		tasks.clear();
		for (Object chapter : chapters) {
			((PageCache)chapter).cancelled = true;
		}
	}

	/**
	 * Called on this thread after each task.
	 */
	protected void taskDone() {
	}

	public void run() {
		while (true) {
			final Runnable task;
			synchronized (this) {
				// Waits while paused or empty; a stopped or replaced thread leaves the wait.
				try {
					while (thread == Thread.currentThread() && (paused || tasks.isEmpty())) wait();
				} catch (InterruptedException e) {
					return;
				}
				// A stop that came during the wait ends the thread before it takes a task.
				if (thread != Thread.currentThread()) return;
				task = (Runnable)tasks.removeFirst();
				busy = true;
			}
			// A failing task is logged, and the thread goes on with the next one.
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			synchronized (this) {
				// Cleared under the lock, and waiters woken, once the task is over.
				busy = false;
				notifyAll();
			}
			taskDone();
		}
	}
}
