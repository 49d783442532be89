package org.geometerplus.zlibrary.ui.android.util;

import android.graphics.Color;

import org.geometerplus.zlibrary.core.util.ZLColor;

public abstract class ColorConverter {
	/**
	 * The opacity, 0 to 100 percent, is scaled to the alpha channel's 0 to 255.
	 */
	public static int argb(ZLColor color, int opacityInPercent) {
		return Color.argb(opacityInPercent * 255 / 100, color.Red,color.Green, color.Blue);
	}

	public static int rgb(ZLColor color) {
		return Color.rgb(color.Red, color.Green, color.Blue);
	}
}
