package org.geometerplus.zlibrary.ui.android.view;

/**
 * LTOR turns back to the earlier page, RTOL on to the later one.
 */
enum Direction {
	LTOR,
	/**
	 * With RTOL, a negative fling velocity counts as forward in PageAnimation.release.
	 */
	RTOL
}
