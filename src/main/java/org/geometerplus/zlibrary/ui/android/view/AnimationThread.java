package org.geometerplus.zlibrary.ui.android.view;

/**
 * Paints the neighbour pages of scroll mode off the UI thread. While paused it starts no task;
 * pause waits for the running one.
 */
final class AnimationThread extends PageBuildThread {
	private final PageView view;

	AnimationThread(PageView view) {
		this.view = view;
	}

	synchronized void pause() {
		paused = true;
		// wait releases the lock so the running task can clear busy; an interrupt ends the wait
		// early, with paused still set.
		try {
			while (busy) wait();
		} catch (InterruptedException e) {
		}
	}

	synchronized void resume() {
		paused = false;
		notifyAll();
	}

	@Override
	protected void taskDone() {
		// postInvalidate may be called off the UI thread; the redraw happens on it.
		view.postInvalidate();
	}
}
