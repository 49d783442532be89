package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Paint;

/**
 * Widths of text in the Paint's current font.
 */
final class TextMeasurer {
	private final Paint paint;

	TextMeasurer(Paint paint) {
		this.paint = paint;
	}

	float measureChars(char[] chars, int offset, int length) {
		// offset and length select chars within the array; the rest is not measured.
		return paint.measureText(chars, offset, length);
	}

	float measureString(String string) {
		return paint.measureText(string);
	}
}
