package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Canvas;

import org.geometerplus.android.fbreader.FBReader;

/**
 * The earlier page slides out to the left, or back in, with the later page beside it.
 */
final class SlideAnimation extends ShiftAnimation {
	SlideAnimation(FBReader reader) {
	}

	@Override
	void draw(Canvas canvas) {
		final int left = -earlierPageShift();
		canvas.drawBitmap(from, left, 0, null);
		// The later page sits to its right: shift 100 of 480 puts it at x 380.
		canvas.drawBitmap(to, left + width(), 0, null);
	}
}
