/*
 * An immutable colour whose equality and hash both use all three parts.
 */
package org.geometerplus.zlibrary.core.util;

/**
 * An RGB colour, each part 0 to 255.
 */
public final class ZLColor {
	public final int Red;
	public final int Green;
	public final int Blue;

	public ZLColor(int red, int green, int blue) {
		Red = red;
		Green = green;
		Blue = blue;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ZLColor)) return false;
		final ZLColor c = (ZLColor)o;
		return c.Red == Red && c.Green == Green && c.Blue == Blue;
	}

	@Override
	public int hashCode() {
		// With parts in 0 to 255 the packing is distinct, e.g. (1, 2, 3) gives 65536 + 512 + 3 =
		// 66051.
		return (Red << 16) + (Green << 8) + Blue;
	}
}
