package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;

/**
 * The text of a book: paragraphs, each a list of words (String) and pictures (ImageData).
 */
public final class ZLTextModel {
	private final ArrayList paragraphs = new ArrayList();

	public int getParagraphsNumber() {
		return paragraphs.size();
	}

	/**
	 * Returns the stored list, so changes to it show in the model.
	 */
	public ArrayList getParagraph(int index) {
		return (ArrayList)paragraphs.get(index);
	}

	/**
	 * Stores the list as given.
	 */
	public void addParagraph(ArrayList elements) {
		paragraphs.add(elements);
	}
}
