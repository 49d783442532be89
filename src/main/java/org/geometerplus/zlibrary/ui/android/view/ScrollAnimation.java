package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.geometerplus.android.fbreader.FBReader;

/**
 * The cross-fade that refresh asks for, from the old picture to the new one.
 */
final class ScrollAnimation extends ShiftAnimation {
	private final Paint paint = new Paint();

	ScrollAnimation(FBReader reader) {
	}

	@Override
	void draw(Canvas canvas) {
		canvas.drawBitmap(from, 0, 0, null);
		// Alpha grows with the shift: 240 of 480 gives 127, about half.
		paint.setAlpha(255 * shift() / width());
		canvas.drawBitmap(to, 0, 0, paint);
	}
}
