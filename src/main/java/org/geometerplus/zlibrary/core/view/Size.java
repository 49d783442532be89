/*
 * An immutable width and height pair for pictures and elements.
 */
package org.geometerplus.zlibrary.core.view;

public final class Size {
	public final int Width;
	public final int Height;

	public Size(int width, int height) {
		Width = width;
		Height = height;
	}
}
