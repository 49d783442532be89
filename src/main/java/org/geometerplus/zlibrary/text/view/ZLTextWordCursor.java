package org.geometerplus.zlibrary.text.view;

/**
 * A place in the text: before element ElementIndex (and its char CharIndex) of a paragraph; at the
 * paragraph's length it is after the paragraph's last element.
 */
public final class ZLTextWordCursor {
	/**
	 * Null until setCursor; most methods need it set.
	 */
	private ZLTextParagraphCursor paragraphCursor;
	private int elementIndex;
	private int charIndex;

	/**
	 * Places the cursor at the start of that paragraph.
	 */
	public void setCursor(ZLTextParagraphCursor cursor) {
		paragraphCursor = cursor;
		elementIndex = 0;
		charIndex = 0;
	}

	/**
	 * Shares the other cursor's paragraph cursor and copies its indices.
	 */
	public void setCursor(ZLTextWordCursor cursor) {
		paragraphCursor = cursor.paragraphCursor;
		elementIndex = cursor.elementIndex;
		charIndex = cursor.charIndex;
	}

	public ZLTextParagraphCursor getParagraphCursor() {
		return paragraphCursor;
	}

	public int getParagraphIndex() {
		return paragraphCursor.Index;
	}

	public int getElementIndex() {
		return elementIndex;
	}

	public boolean isStartOfText() {
		return paragraphCursor.Index == 0 && elementIndex == 0 && charIndex == 0;
	}

	/**
	 * >= makes an index past the length count as the end too.
	 */
	public boolean isEndOfParagraph() {
		return elementIndex >= paragraphCursor.getParagraphLength();
	}

	public boolean isEndOfText() {
		return paragraphCursor.isLast() && isEndOfParagraph();
	}

	/**
	 * Moves to the start of the next paragraph; false, and no move, at the last one.
	 */
	public boolean nextParagraph() {
		if (paragraphCursor.isLast()) return false;
		moveToParagraph(paragraphCursor.Index + 1);
		return true;
	}

	/**
	 * Stays within the same model; the paragraph cursor must already be set.
	 */
	public void moveToParagraph(int index) {
		setCursor(ZLTextParagraphCursor.cursor(paragraphCursor.Model, index));
	}

	/**
	 * No range check; elementIndex equal to the paragraph length marks the paragraph's end.
	 */
	public void moveTo(int elementIndex, int charIndex) {
		this.elementIndex = elementIndex;
		this.charIndex = charIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ZLTextWordCursor)) return false;
		final ZLTextWordCursor c = (ZLTextWordCursor)o;
		// Models are compared by identity, paragraphs by Index, so separate paragraph cursor
		// objects for one paragraph are equal.
		return c.paragraphCursor.Model == paragraphCursor.Model && c.paragraphCursor.Index == paragraphCursor.Index
			&& c.elementIndex == elementIndex && c.charIndex == charIndex;
	}

	@Override
	public int hashCode() {
		// charIndex is left out, which equal cursors still agree on: paragraph 2, element 5 gives
		// 67.
		return paragraphCursor.Index * 31 + elementIndex;
	}
}
