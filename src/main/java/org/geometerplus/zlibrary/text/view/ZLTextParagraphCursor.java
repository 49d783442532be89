/*
 * Points at one paragraph of a model by index and reads its length and elements from the model on
 * every call.
 */
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * Paragraph Index of a model.
 */
public final class ZLTextParagraphCursor {
	public final ZLTextModel Model;
	public final int Index;

	private ZLTextParagraphCursor(ZLTextModel model, int index) {
		Model = model;
		Index = index;
	}

	public static ZLTextParagraphCursor cursor(ZLTextModel model, int index) {
		return new ZLTextParagraphCursor(model, index);
	}

	public int getParagraphLength() {
		return Model.getParagraph(Index).size();
	}

	public Object getElement(int index) {
		return Model.getParagraph(Index).get(index);
	}

	public boolean isLast() {
		// Also true for any index past the end, because it compares with >=.
		return Index + 1 >= Model.getParagraphsNumber();
	}
}
