/*
 * Draws text, pictures and rectangles through subclass hooks and caches the current font's space
 * width, string height and descent. setFont resets all three caches before the subclass applies
 * the font. Each getter then measures on first request, so a cached metric always belongs to the
 * font set last.
 */
package org.geometerplus.zlibrary.core.view;

import org.geometerplus.zlibrary.core.image.ImageData;
import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * Draws text and pictures on a page. The font's space width, string height and descent are
 * measured once for each font set.
 */
public abstract class PaintContext {
	/**
	 * -1 means not yet measured; a measured value below zero is never kept, so it is recomputed on
	 * every call.
	 */
	private int spaceWidth = -1;
	private int stringHeight = -1;
	private int descent = -1;

	public final void setFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough) {
		spaceWidth = stringHeight = descent = -1;
		applyFont(family, size, bold, italic, underline, strikeThrough);
	}

	public final int getSpaceWidth() {
		if (spaceWidth < 0) spaceWidth = computeSpaceWidth();
		return spaceWidth;
	}

	public final int getStringHeight() {
		if (stringHeight < 0) stringHeight = computeStringHeight();
		return stringHeight;
	}

	public final int getDescent() {
		if (descent < 0) descent = computeDescent();
		return descent;
	}

	/**
	 * Subclasses apply the font here; the caches are already cleared when this runs.
	 */
	protected abstract void applyFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough);
	protected abstract int computeSpaceWidth();
	protected abstract int computeStringHeight();
	protected abstract int computeDescent();

	public abstract void setTextColor(ZLColor color);
	public abstract void setFillColor(ZLColor color, int alpha);
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract int getStringWidth(char[] string, int offset, int length);
	public abstract void drawString(int x, int y, char[] string, int offset, int length);
	public abstract Size getImageSize(ImageData image, Size maxSize, ScalingType scaling);
	public abstract void drawImage(int x, int y, ImageData image, Size maxSize, ScalingType scaling);
	public abstract void fillRectangle(int startX, int startY, int endX, int endY);
}
