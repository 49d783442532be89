package org.geometerplus.fbreader.bookmodel;

import java.util.HashMap;
import java.util.List;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * A book's text and its labels: the paragraph that each file and each id of the book starts.
 */
public final class BookModel {
	/**
	 * Names to try for a label the book does not give itself.
	 */
	public interface LabelResolver {
		List getCandidates(String id);
	}

	private final ZLTextModel textModel = new ZLTextModel();
	/**
	 * Maps a label id to its first paragraph; a later addLabel with the same id replaces the
	 * earlier one.
	 */
	private final HashMap labels = new HashMap();
	private LabelResolver labelResolver;

	/**
	 * Reads the whole book; throws when it can't be read. In novel mode the book is one chapter,
	 * read the same way.
	 */
	public static BookModel createModel(Book book, boolean novelMode) throws Exception {
		// novelMode is not read; each chapter is read as a whole book.
		final BookModel model = new BookModel();
		book.getPlugin().readModel(model);
		return model;
	}

	public ZLTextModel getTextModel() {
		return textModel;
	}

	public void addLabel(String id, int paragraph) {
		labels.put(id, paragraph);
	}

	public void setLabelResolver(LabelResolver resolver) {
		labelResolver = resolver;
	}

	/**
	 * The paragraph of the label, by the book's own labels and then by the resolver's
	 * candidates; -1 when none is known.
	 */
	public int getLabel(String id) {
		// A label missing from the book is looked up under each of the resolver's candidates in
		// order, and the first one found wins.
		Integer paragraph = (Integer)labels.get(id);
		if (paragraph == null && labelResolver != null) {
			for (Object candidate : labelResolver.getCandidates(id)) {
				paragraph = (Integer)labels.get(candidate);
				if (paragraph != null) break;
			}
		}
		return paragraph != null ? paragraph : -1;
	}
}
