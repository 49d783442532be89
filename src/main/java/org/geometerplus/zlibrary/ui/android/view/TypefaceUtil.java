/*
 * Builds a typeface from a family and style flags; bold and italic together give BOLD_ITALIC.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Typeface;

final class TypefaceUtil {
	static Typeface getTypeface(String family, boolean bold, boolean italic) {
		final int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		return Typeface.create(family, style);
	}
}
