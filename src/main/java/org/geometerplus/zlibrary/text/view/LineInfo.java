package org.geometerplus.zlibrary.text.view;

/**
 * One laid-out line: elements startElementIndex up to endElementIndex of a paragraph, height
 * above the baseline, descent below it, and the space that follows the line.
 */
public final class LineInfo {
	public final ZLTextParagraphCursor paragraphCursor;
	public final int startElementIndex;
	/**
	 * Exclusive; layoutLine sets it.
	 */
	public int endElementIndex;
	public int height;
	public int descent;
	/**
	 * 0 except on a paragraph's last line, where it is half the string height.
	 */
	public int vSpaceAfter;

	LineInfo(ZLTextParagraphCursor paragraphCursor, int startElementIndex) {
		this.paragraphCursor = paragraphCursor;
		this.startElementIndex = startElementIndex;
	}
}
