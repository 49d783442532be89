package org.geometerplus.zlibrary.ui.android.view;

/**
 * ManualScrolling follows the finger; after release a turn goes on (forward) or back (backward).
 */
enum AnimationState {
	/**
	 * Neither the finger nor an animation moves the page.
	 */
	NoScrolling,
	ManualScrolling,
	AnimatedScrollingForward,
	AnimatedScrollingBackward
}
