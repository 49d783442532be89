package org.geometerplus.zlibrary.ui.android.b;

import android.graphics.Color;

import org.geometerplus.zlibrary.core.util.ZLColor;

public abstract class ColorConverter {
	/**
	 * The value goes straight into the alpha channel, which Color.argb reads on a 0 to 255 scale.
	 */
	public static int argb(ZLColor color, int opacityInPercent) {
		return Color.argb(opacityInPercent, color.Red,color.Green, color.Blue);
	}

	public static int rgb(ZLColor color) {
		return Color.rgb(color.Red, color.Green, color.Blue);
	}
}
